// Android build step of the pom (gmavenplus, generate-sources), in place of the Android Gradle plugin:
// 1. unpacks each AAR dependency's classes.jar (and libs/*.jar) into target/classes (target/test-classes for
//    test-scope AARs), so that the AAR classes stand on every Maven class path;
// 2. compiles src/main/res with the AARs' res/ through Debian's aapt into the R classes of the app and of
//    each library package, and into target/resources.ap_, the resource apk that Robolectric loads.
import java.util.zip.ZipFile
import javax.tools.ToolProvider

File target = new File(project.build.directory)
File aarRoot = new File(target, 'aar')
List<File> resDirs = []
List<String> packages = []

void unzip(File zip, File into, Closure<Boolean> wanted) {
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            if (e.directory || !wanted(e.name)) return
            File out = new File(into, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { os -> z.getInputStream(e).withCloseable { os << it } }
        }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(aarRoot, a.artifactId + '-' + a.version)
    File classesOut = new File(a.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    File stamp = new File(classesOut, '.aar/' + dir.name)
    if (!stamp.exists()) {
        dir.deleteDir()
        unzip(a.file, dir) { String n -> n == 'classes.jar' || n.startsWith('libs/') || n.startsWith('res/') || n == 'R.txt' || n == 'AndroidManifest.xml' }
        ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: [] as File[]).toList()).each { jar ->
            if (jar.exists()) unzip(jar, classesOut) { true }
        }
        // aapt 1 knows neither <id name=…/> nor attributes above API 29 (framework-res.apk)
        if (new File(dir, 'res').isDirectory()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                String text = f.getText('UTF-8')
                String fixed = text.replaceAll(/<id name=/, '<item type="id" name=')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                if (fixed != text) f.setText(fixed, 'UTF-8')
            }
        }
        stamp.parentFile.mkdirs()
        stamp.text = a.file.path
    }
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    File rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

File rSources = new File(target, 'generated-sources/r')
rSources.deleteDir()
rSources.mkdirs()
List<String> aapt = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
        '-M', new File(project.basedir, 'src/main/AndroidManifest.xml').path,
        '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { aapt += ['-S', it.path] }
aapt += ['-I', project.properties['android.frameworkRes'], '-J', rSources.path,
        '-F', new File(target, 'resources.ap_').path, '--extra-packages', packages.unique().join(':')]
Process p = new ProcessBuilder(aapt).redirectErrorStream(true).start()
String aaptOut = p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + aaptOut)

List<String> rFiles = []
rSources.eachFileRecurse { if (it.name.endsWith('.java')) rFiles << it.path }
int javac = ToolProvider.systemJavaCompiler.run(null, null, null,
        (['-nowarn', '-d', project.build.outputDirectory] + rFiles) as String[])
if (javac != 0) throw new IllegalStateException('javac of the R classes failed')

