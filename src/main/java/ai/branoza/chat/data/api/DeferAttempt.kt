/*
 * Defers one photo upload in the DAO, stamped with the current time and the result's
 * retryAfterMillis.
 */
package ai.branoza.chat.data.api

internal suspend fun PhotoUploader.deferAttempt(
    accountId: String,
    clientUploadId: String,
    result: UploadResult.RetryLater,
) {
    dao.deferPhotoAttempt(
        accountId,
        clientUploadId,
        nowMillis(),
        result.retryAfterMillis,
    )
}
