// The start command's host, standing in for a device: runs MainActivity under Robolectric against
// the stand-in server, lets it settle, and writes what the activity shows to target/start.png.
// Not a test; surefire runs it only when named: mvn -B test -Dtest=StartApp
package ai.branoza.chat.stubs

import ai.branoza.chat.MainActivity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        StandInServer().use { server ->
            server.start()
            Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
                // Real time passes for the server and the app's background work; the main looper
                // runs what they post.
                repeat(100) {
                    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                    Thread.sleep(20)
                }
                val view = activity.get().window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Wrote target/start.png (${view.width}x${view.height})")
            }
        }
    }
}
