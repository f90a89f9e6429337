// Stands in for the server's photo storage: the one-shot files/upload, the resumable
// files/photo-uploads sessions (offsets, sha256 checked on complete) and the stored image served
// back at its url and a smaller copy at its thumb_url. Part of StandInServer.
package ai.branoza.chat.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

internal class Attachment(val id: String, val account: Account, val mimeType: String, val bytes: ByteArray, val url: String, val thumbUrl: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("mime_type", mimeType).put("size", bytes.size)
        .put("url", url).put("thumb_url", thumbUrl)

    /** What the model stand-in says about the photo. */
    fun describe(): String {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
        return "$mimeType, ${bytes.size} bytes" + (image?.let { ", ${it.width}×${it.height} px" } ?: "")
    }
}

internal class Upload(val id: String, val account: Account, val clientUploadId: String, val mimeType: String, val size: Long, val sha256: String) {
    val data = Buffer()
    var attachment: Attachment? = null

    fun json(): JSONObject = JSONObject().put("id", id).put("client_upload_id", clientUploadId)
        .put("size", size).put("offset", data.size).put("attachment", attachment?.json() ?: JSONObject.NULL)
}

private const val MAX_PHOTO_BYTES = 20L * 1024 * 1024
private val CLIENT_UPLOAD_ID = Regex("[A-Za-z0-9_-]{1,128}")

private fun StandInServer.store(c: Call, me: Account, mimeType: String, bytes: ByteArray): Attachment {
    val id = newId()
    return Attachment(id, me, mimeType, bytes, c.apiUrl("files/$id/content"), c.apiUrl("files/$id/thumb"))
        .also { attachments[id] = it }
}

/** files/upload: a multipart form whose "file" part is the photo. */
internal fun StandInServer.draftUpload(c: Call, me: Account): MockResponse {
    if (refuseDraftUploads) return error(503, "Draft uploads unavailable")
    val boundary = c.header("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: return error(400, "Multipart body expected")
    var photo: Pair<String, ByteArray>? = null
    MultipartReader(Buffer().write(c.bytes), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true) {
                photo = (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
            }
        }
    }
    val (mimeType, bytes) = photo ?: return error(422, "No file part")
    if (bytes.size > MAX_PHOTO_BYTES) return error(413, "Photo too large")
    if (!mimeType.startsWith("image/")) return error(415, "Not an image: $mimeType")
    return json(200, store(c, me, mimeType, bytes).json())
}

/** files/photo-uploads and .../recover: the same body; a known client_upload_id gets its session back. */
internal fun StandInServer.createUpload(c: Call, me: Account, recover: Boolean): MockResponse {
    val body = c.json()
    val clientId = body.getString("client_upload_id")
    require(CLIENT_UPLOAD_ID.matches(clientId)) { "Invalid client_upload_id" }
    val size = body.getLong("size")
    val sha256 = body.getString("sha256").lowercase()
    val mimeType = body.getString("mime_type")
    require(Regex("[0-9a-f]{64}").matches(sha256)) { "Invalid sha256" }
    if (size <= 0 || size > MAX_PHOTO_BYTES) return error(413, "Photo size out of range")
    if (!mimeType.startsWith("image/")) return error(415, "Not an image: $mimeType")
    uploads.values.firstOrNull { it.account == me && it.clientUploadId == clientId }?.let { known ->
        if (known.size != size || known.sha256 != sha256) return error(409, "client_upload_id used for another file")
        return json(200, known.json())
    }
    if (recover && !expiredUploadClients.remove(clientId)) return error(404, "Nothing to recover")
    val upload = Upload(newId(), me, clientId, mimeType, size, sha256)
    uploads[upload.id] = upload
    return json(201, upload.json())
}

internal fun StandInServer.uploadByClient(me: Account, clientId: String): MockResponse {
    uploads.values.firstOrNull { it.account == me && it.clientUploadId == clientId }?.let { return json(200, it.json()) }
    if (clientId in expiredUploadClients) return error(410, JSONObject().put("code", "photo_upload_no_session"))
    return error(404, "Upload not found")
}

internal fun StandInServer.uploadState(me: Account, id: String): MockResponse =
    uploads[id]?.takeIf { it.account == me }?.let { json(200, it.json()) } ?: error(404, "Upload not found")

/** A chunk must start at the session's offset (Upload-Offset); else 409 tells the right one. */
internal fun StandInServer.uploadChunk(c: Call, me: Account, id: String): MockResponse {
    val upload = uploads[id]?.takeIf { it.account == me } ?: return error(404, "Upload not found")
    val offset = c.header("Upload-Offset")?.toLongOrNull() ?: return error(400, "Upload-Offset required")
    if (offset != upload.data.size || upload.attachment != null) {
        return error(409, "Offset mismatch").setHeader("Upload-Offset", upload.data.size)
    }
    val chunk = c.bytes
    if (offset + chunk.size > upload.size) return error(422, "Chunk runs past the declared size")
    upload.data.write(chunk)
    val interruptAt = interruptUploadAtOffset
    if (interruptAt != null && interruptAt in (offset + 1)..upload.data.size) {
        interruptUploadAtOffset = null
        return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
    }
    return json(200, upload.json())
}

internal fun StandInServer.completeUpload(c: Call, me: Account, id: String): MockResponse {
    val upload = uploads[id]?.takeIf { it.account == me } ?: return error(404, "Upload not found")
    upload.attachment?.let { return json(200, it.json()) }
    if (upload.data.size != upload.size) return error(409, "Upload incomplete").setHeader("Upload-Offset", upload.data.size)
    val bytes = upload.data.snapshot().toByteArray()
    if (bytes.toByteString().sha256().hex() != upload.sha256) {
        return error(422, JSONObject().put("code", "photo_upload_sha256_mismatch"))
    }
    val attachment = store(c, me, upload.mimeType, bytes)
    upload.attachment = attachment
    return json(200, attachment.json())
}

/** The stored photo, or a JPEG at most 256 px on its longer side (the photo itself if unreadable). */
internal fun StandInServer.fileContent(id: String, thumb: Boolean): MockResponse {
    val attachment = attachments[id] ?: return error(404, "File not found")
    val (type, bytes) = if (thumb) thumbnail(attachment) else attachment.mimeType to attachment.bytes
    return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
}

private fun thumbnail(attachment: Attachment): Pair<String, ByteArray> = runCatching {
    val image = ImageIO.read(ByteArrayInputStream(attachment.bytes))!!
    val scale = minOf(1.0, 256.0 / maxOf(image.width, image.height))
    val width = maxOf(1, (image.width * scale).toInt())
    val height = maxOf(1, (image.height * scale).toInt())
    val small = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    small.createGraphics().apply { drawImage(image, 0, 0, width, height, null); dispose() }
    "image/jpeg" to ByteArrayOutputStream().also { ImageIO.write(small, "jpg", it) }.toByteArray()
}.getOrDefault(attachment.mimeType to attachment.bytes)
