package ai.branoza.chat.media

import java.io.File

/**
 * Результат подготовки одного фото: файл на диске, его размер и SHA-256.
 */
data class PreparedPhoto(
    /** Клиентский id вложения. */
    val clientUploadId: String,
    val file: File,
    val size: Long,
    val sha256: String
)
