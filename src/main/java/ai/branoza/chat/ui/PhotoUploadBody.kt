/*
 * Streams a prepared JPEG file as an OkHttp request body, reporting upload progress after each
 * chunk.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.media.PreparedPhoto

import java.io.FileInputStream

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink

internal class PhotoUploadBody(
    private val prepared: PreparedPhoto,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType() = "image/jpeg".toMediaType()
    override fun contentLength() = prepared.size

    override fun writeTo(sink: BufferedSink) {
        FileInputStream(prepared.file).use { input ->
            val buffer = ByteArray(64 * 1024)
            var uploaded = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                uploaded += read
                // The fraction is clamped to 0..1; for a 200 KiB file the first 64 KiB chunk
                // reports 0.32. Each writeTo call reopens the file, so progress restarts from
                // zero.
                onProgress((uploaded.toFloat() / prepared.size).coerceIn(0f, 1f))
            }
        }
        sink.flush()
    }
}
