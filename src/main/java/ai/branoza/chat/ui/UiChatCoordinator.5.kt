package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.ChatSync
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.api.SyncResult
import ai.branoza.chat.data.db.ChatDao

class UiChatCoordinator(
    private val session: AuthSession,
    val dao: ChatDao,
    private val commitGate: SessionCommitGate,
    private val sync: ChatSync,
) {
    /** Loads the whole history of a chat after making sure the session is still current and authenticated. */
    suspend fun loadFullHistory(accountId: String, chatLocalId: String): SyncResult {
        // One snapshot feeds both the generation check and the refresh, so both judge the same
        // session state.
        val snapshot = session.snapshot()
        if (!session.isCurrent(accountId, snapshot.generation)) return SyncResult.SessionChanged
        if (!online()) return SyncResult.Unavailable
        return when (val auth = refreshForUi(snapshot)) {
            is AuthResult.Authenticated ->
                if (auth.identity.accountId != accountId) {
                    SyncResult.SessionChanged
                } else {
                    sync.syncFullHistory(accountId, chatLocalId)
                }
            // Losing authentication counts as a session change, and any other result as
            // unavailable.
            AuthResult.Unauthenticated, AuthResult.SessionChanged -> SyncResult.SessionChanged
            else -> SyncResult.Unavailable
        }
    }

    /** Loads one page of chat history older than [before], with the same session checks as [loadFullHistory]. */
    suspend fun loadHistoryPage(accountId: String, chatLocalId: String, before: String?): SyncResult {
        val snapshot = session.snapshot()
        if (!session.isCurrent(accountId, snapshot.generation)) return SyncResult.SessionChanged
        if (!online()) return SyncResult.Unavailable
        return when (val auth = refreshForUi(snapshot)) {
            is AuthResult.Authenticated ->
                if (auth.identity.accountId != accountId) {
                    SyncResult.SessionChanged
                } else {
                    sync.syncHistory(accountId, chatLocalId, before)
                }
            AuthResult.Unauthenticated, AuthResult.SessionChanged -> SyncResult.SessionChanged
            else -> SyncResult.Unavailable
        }
    }

    /** Pins or unpins a chat locally, then pushes the change to the server if the chat has a server id. */
    suspend fun setChatPinned(accountId: String, chatId: String, pinned: Boolean): Boolean {
        // The generation read here gates the local write and is passed on to the server sync.
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return false
        val updated = commitGate.withCurrent(accountId, generation) {
            dao.setChatPinned(accountId, chatId, pinned) == 1
        }
        // A null result and a row count other than 1 both end here, and nothing is sent to the
        // server.
        if (updated != true) return false
        // A chat with no server id has not reached the server yet, so the committed local pin
        // alone counts as success.
        val serverId = dao.getChat(accountId, chatId)?.serverId ?: return true
        syncPinnedWithServer(accountId, generation, serverId, pinned)
        return true
    }

    /** Sets or clears ("like", "dislike" or null) a message rating locally, then syncs it with the server. */
    suspend fun rateMessage(accountId: String, messageLocalId: String, rating: String?): Boolean {
        // An unsupported rating throws IllegalArgumentException before any session or database
        // work.
        require(rating == null || rating == "like" || rating == "dislike") { "Unsupported rating" }
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return false
        val updated = commitGate.withCurrent(accountId, generation) {
            dao.setMessageRating(accountId, messageLocalId, rating) == 1
        }
        if (updated != true) return false
        val serverId = dao.getMessage(accountId, messageLocalId)?.serverId ?: return true
        syncRatingWithServer(accountId, generation, serverId, rating)
        return true
    }
}
