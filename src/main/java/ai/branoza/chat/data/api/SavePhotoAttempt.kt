/*
 * Saves an attempt's outcome: when replacing the session it adopts the server's id and offset,
 * otherwise it stores the next progress row.
 */
package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.PhotoUploadEntity

internal suspend fun PhotoUploader.savePhotoAttempt(
    replacesSession: Boolean,
    upload: PhotoUploadEntity,
    state: PhotoUploader.ServerState,
    next: PhotoUploadEntity,
): Boolean = if (replacesSession) {
    dao.adoptPhotoReceipt(upload, state.id, state.offset)
} else {
    dao.savePhotoProgress(upload, next)
}
