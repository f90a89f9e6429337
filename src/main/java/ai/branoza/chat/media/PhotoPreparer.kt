/*
 * Copies a content-URI photo into a private outbox directory, decodes it downsampled, applies its
 * EXIF orientation, scales it to the profile's longest side, then re-encodes it as JPEG until it
 * fits the byte target. The work passes through three files that share one random id: the copied
 * source, a partial JPEG and the final JPEG, which is handed off and then hashed. The finally
 * block recycles the live bitmap and deletes the source and partial files.
 * cleanupInterruptedPreparation removes those files when a call ended before that block ran.
 */
package ai.branoza.chat.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class PhotoPreparer(private val context: Context) {
    suspend fun cleanupInterruptedPreparation(): Unit = withContext(Dispatchers.IO) {
        cleanupInterruptedPhotoPreparation(File(context.filesDir, "photo-outbox"))
    }

    suspend fun prepare(uri: Uri, profile: PhotoProfile): PreparedPhoto = withPreparedFileHandoff(Dispatchers.IO) { handoff ->
        require(profile.maxSide in 256..2048)
        require(profile.quality in 1..100)
        require(profile.targetBytes > 0)
        require(uri.scheme == "content") { "Only content URIs are accepted" }
        val directory = File(context.filesDir, "photo-outbox").also {
            if (!it.isDirectory && !it.mkdirs()) throw IOException("Cannot create photo directory")
        }
        val id = UUID.randomUUID().toString()
        val sourceFile = File(directory, "$id.source")
        val partialFile = File(directory, "$id.partial")
        val jpegFile = File(directory, "$id.jpg")
        var bitmap: Bitmap? = null
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                sourceFile.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        // Checked on every 64 KiB chunk so that cancellation stops a long copy;
                        // the finally block then deletes the partial source.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // The limit is 20 MiB. The running total is checked before each write, so
                        // the copy stops at the first chunk that crosses it.
                        if (total > MAX_INPUT_BYTES) throw IOException("Photo exceeds input limit")
                        output.write(buffer, 0, read)
                    }
                    if (total == 0L) throw IOException("Photo is empty")
                    output.fd.sync()
                }
            } ?: throw IOException("Cannot open photo")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds only the dimensions are read. If decoding fails they are set
            // to -1, and the check below rejects the photo.
            BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
            val rawWidth = bounds.outWidth
            val rawHeight = bounds.outHeight
            if (rawWidth <= 0 || rawHeight <= 0 || rawWidth > 16_384 || rawHeight > 16_384 || rawWidth.toLong() * rawHeight.toLong() > 64_000_000L) {
                throw IOException("Unsupported or oversized photo")
            }
            var sample = 1
            // Picks the largest power of two that still leaves the longest side at least maxSide.
            // For 4000x3000 and maxSide 1280, 4000/2=2000 passes and 4000/4=1000 fails, so sample
            // is 2 and decoding gives about 2000x1500.
            while (max(rawWidth, rawHeight) / (sample * 2) >= profile.maxSide) sample *= 2
            val decoded = BitmapFactory.decodeFile(
                sourceFile.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            ) ?: throw IOException("Cannot decode photo")
            // bitmap always points at the newest bitmap, so the finally block recycles whichever
            // one is live when an exception occurs.
            bitmap = decoded
            val orientation = ExifInterface(sourceFile).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
            val oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, orientationMatrix(orientation), true)
            // createBitmap can return the same object for an identity matrix, so the old bitmap is
            // recycled only when a new one was made.
            if (oriented !== decoded) decoded.recycle()
            bitmap = oriented
            // Continuing the example, 1280/2000 gives 0.64, so the 2000x1500 bitmap becomes
            // 1280x960. Images already within maxSide keep scale 1 and are not copied.
            val scale = minOf(1f, profile.maxSide.toFloat() / max(oriented.width, oriented.height))
            if (scale < 1f) {
                val scaled = Bitmap.createScaledBitmap(
                    oriented,
                    (oriented.width * scale).roundToInt().coerceAtLeast(1),
                    (oriented.height * scale).roundToInt().coerceAtLeast(1),
                    true,
                )
                if (scaled !== oriented) oriented.recycle()
                bitmap = scaled
            }
            var quality = profile.quality
            // Lower the quality first, then shrink the bitmap, until the JPEG fits the target size.
            while (true) {
                coroutineContext.ensureActive()
                partialFile.outputStream().use {
                    if (!bitmap!!.compress(Bitmap.CompressFormat.JPEG, quality, it)) throw IOException("Cannot encode photo")
                    it.fd.sync()
                }
                if (partialFile.length() <= profile.targetBytes) break
                // Quality drops by 5 down to a floor of 55, so 80 goes 75, 70, 65, 60, 55. Only
                // after that does each pass shrink the bitmap to 80 percent.
                if (quality > 55) quality = (quality - 5).coerceAtLeast(55)
                else if (max(bitmap!!.width, bitmap.height) > 320) {
                    val smaller = Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * 0.8f).roundToInt().coerceAtLeast(1),
                        (bitmap.height * 0.8f).roundToInt().coerceAtLeast(1),
                        true,
                    )
                    if (smaller !== bitmap) bitmap.recycle()
                    bitmap = smaller
                } else break
            }
            // After this rename partialFile no longer exists, so deleting it in finally does
            // nothing on success.
            if (!partialFile.renameTo(jpegFile)) throw IOException("Cannot persist prepared photo")
            handoff(jpegFile)
            val hash = MessageDigest.getInstance("SHA-256")
            jpegFile.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    hash.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            val sha = hash.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            PreparedPhoto(id, jpegFile, jpegFile.length(), sha)
        } finally {
            bitmap?.recycle()
            sourceFile.delete()
            partialFile.delete()
        }
    }

    /**
     * Unlisted orientation values, including ORIENTATION_NORMAL, leave an identity matrix. The
     * transpose and transverse cases rotate first and then mirror horizontally.
     */
    private fun orientationMatrix(orientation: Int): Matrix = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(-90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
        }
    }

    companion object {
        private const val MAX_INPUT_BYTES = 20L * 1024L * 1024L
    }
}

/**
 * Deletes what an interrupted prepare left in [directory]: the copied source and the unfinished
 * JPEG. Finished `.jpg` files stay, since queued uploads read them.
 */
private fun cleanupInterruptedPhotoPreparation(directory: File) {
    // listFiles returns null when the directory does not exist, and then nothing is deleted.
    directory.listFiles()
        ?.filter { it.name.endsWith(".source") || it.name.endsWith(".partial") }
        ?.forEach(File::delete)
}
