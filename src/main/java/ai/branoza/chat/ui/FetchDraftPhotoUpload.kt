/*
 * Runs a blocking photo-upload call and turns its JSON reply into a DraftPhotoUpload. Oversized,
 * failed, unauthorized or malformed replies throw an exception carrying a user-facing message.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.media.PreparedPhoto
import java.io.IOException
import okhttp3.Call
import org.json.JSONObject

internal fun fetchDraftPhotoUpload(
    call: Call,
    photo: PreparedPhoto,
): UiChatCoordinator.DraftPhotoUpload =
    call.execute().use { response ->
        val source = response.body?.source()
        // request returns true only when at least 262145 bytes are buffered. A body of up to
        // 262144 bytes passes, and anything longer is rejected before it is read into a string.
        if (source?.request(262_145L) == true) {
            throw IOException("Слишком большой ответ сервера.")
        }
        val text = source?.readUtf8().orEmpty()
        // A 401 throws IllegalStateException rather than the IOException used for every other
        // failure here.
        if (response.code == 401) {
            throw IllegalStateException("Сессия истекла. Войдите снова.")
        }
        if (!response.isSuccessful) {
            val message =
                when (response.code) {
                    413 -> "Фото слишком большое."
                    415, 422 -> "Этот формат фото не поддерживается."
                    429 -> "Слишком много загрузок. Повторите позже."
                    else -> "Не удалось загрузить фото (HTTP ${response.code})."
                }
            throw IOException(message)
        }
        val json =
            try {
                JSONObject(text)
            } catch (_: Exception) {
                throw IOException("Сервер вернул некорректный ответ.")
            }
        val id = json.optString("id")
        if (id.isBlank()) throw IOException("Сервер не вернул идентификатор фото.")
        // A missing or blank mime_type falls back to image/jpeg, a missing size falls back to the
        // local file's size, and blank url fields become null.
        UiChatCoordinator.DraftPhotoUpload(
            serverId = id,
            localPath = photo.file.absolutePath,
            mimeType = json.optString("mime_type", "image/jpeg").ifBlank { "image/jpeg" },
            size = json.optLong("size", photo.size),
            url = json.optString("url").takeIf { it.isNotBlank() },
            thumbUrl = json.optString("thumb_url").takeIf { it.isNotBlank() },
        )
    }
