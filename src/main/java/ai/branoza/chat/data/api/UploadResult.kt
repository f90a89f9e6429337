package ai.branoza.chat.data.api

sealed interface UploadResult {
    data object Complete : UploadResult
    data class RetryLater(val retryAfterMillis: Long = 0L) : UploadResult
    data object Expired : UploadResult
    data object Unauthenticated : UploadResult
    data object SessionChanged : UploadResult
    data class Rejected(val status: Int) : UploadResult
}
