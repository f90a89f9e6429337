package ai.branoza.chat.ui

import android.net.Uri

/**
 * Чип вложения-картинки в ряду над композером.
 * Пока грузится — [progress] 0..1 и превью из [uri];
 * когда загрузка сделана — [progress] = null, а [url]/[serverId]
 * заполнены. [failed] — загрузка упала.
 */
data class ComposerAttachment(
    val uri: Uri,
    val progress: Float? = null,
    val failed: Boolean = false,
    val sizeBytes: Long? = null,
    val serverId: String? = null,
    val localPath: String? = null,
    val mimeType: String = "image/jpeg",
    // Публичный URL уже загруженной картинки.
    val url: String? = null,
    // Маленькое серверное превью для плашки.
    val thumbUrl: String? = null,
)
