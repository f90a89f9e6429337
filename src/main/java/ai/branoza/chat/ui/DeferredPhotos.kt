package ai.branoza.chat.ui

import ai.branoza.chat.data.db.PhotoUploadEntity

/**
 * Первый upload, которому уже можно повторить попытку и который не отложен
 * в [deferred]; null, если таких нет.
 */
internal fun nextPhotoToTry(
    uploads: List<PhotoUploadEntity>,
    deferred: Set<String>,
    now: Long = System.currentTimeMillis(),
): PhotoUploadEntity? =
    uploads.firstOrNull { it.retryNotBefore <= now && it.clientUploadId !in deferred }
