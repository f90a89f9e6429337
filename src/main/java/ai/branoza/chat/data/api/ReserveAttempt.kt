/*
 * Tries to reserve an upload attempt; if the reservation returns null, it also loads the stored
 * row so the caller sees its current state.
 */
package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.PhotoUploadEntity

internal suspend fun PhotoUploader.reserveAttempt(
    accountId: String,
    clientUploadId: String,
    now: Long,
): Pair<PhotoUploadEntity?, PhotoUploadEntity?> {
    val reserved = dao.reservePhotoAttempt(accountId, clientUploadId, now)
    return reserved to if (reserved == null) dao.getPhotoUpload(accountId, clientUploadId) else null
}
