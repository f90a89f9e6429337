package ai.branoza.chat.data.api

sealed interface SyncResult {
    data class Success(val count: Int, val nextBefore: String? = null) : SyncResult
    data object SessionChanged : SyncResult
    data object Moderated : SyncResult
    data object Changed : SyncResult
    data class Rejected(val status: Int) : SyncResult
    data object Unavailable : SyncResult
}
