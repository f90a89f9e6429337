package ai.branoza.chat.data.api

internal suspend fun PhotoUploader.deferAttempt(
    accountId: String,
    clientUploadId: String,
    result: UploadResult,
) {
    // Any result that is not RetryLater throws ClassCastException here.
    dao.deferPhotoAttempt(
        accountId,
        clientUploadId,
        nowMillis(),
        (result as UploadResult.RetryLater).retryAfterMillis,
    )
}
