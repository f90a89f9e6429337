package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.ChatSync
import ai.branoza.chat.data.api.SyncResult
import ai.branoza.chat.data.api.cancelCallWithCoroutine
import ai.branoza.chat.data.db.ChatDao
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class UiChatCoordinator(
    private val session: AuthSession,
    private val dao: ChatDao,
    private val sync: ChatSync,
) {
    /**
     * Creates a new chat branching off the given assistant message on the server,
     * then refreshes the chat list and returns the local id of the new chat.
     */
    suspend fun branchFromAssistant(
        accountId: String,
        chatLocalId: String,
        assistantLocalId: String,
    ): BranchResult {
        // The generation captured here is the reference for every later session check across
        // suspensions.
        val expected = session.snapshot()
        if (!session.isCurrent(accountId, expected.generation)) {
            return BranchResult.SessionChanged
        }
        if (!online()) {
            return BranchResult.Rejected("Нет подключения к серверу.")
        }
        val chat =
            dao.getChat(accountId, chatLocalId)
                ?: return BranchResult.Rejected("Чат не найден.")
        val chatServerId =
            chat.serverId
                ?: return BranchResult.Rejected("Чат ещё не сохранён на сервере.")
        val assistant =
            dao.getMessage(accountId, assistantLocalId)
                ?: return BranchResult.Rejected("Сообщение не найдено.")
        val assistantServerId =
            assistant.serverId
                ?: return BranchResult.Rejected("Ответ ещё не сохранён на сервере.")

        val auth = refreshForUi(expected)
        if (auth !is AuthResult.Authenticated) {
            return when (auth) {
                // Losing authentication is reported the same way as switching accounts.
                AuthResult.SessionChanged, AuthResult.Unauthenticated -> BranchResult.SessionChanged
                else -> BranchResult.Rejected("Не удалось обновить сессию. Повторите позже.")
            }
        }
        if (auth.identity.accountId != accountId) {
            return BranchResult.SessionChanged
        }
        // Re-read after the refresh and bound to the generation captured at the start, so the
        // token never comes from a session that replaced it during the refresh.
        val currentIdentity = session.snapshot().identityFor(accountId, expected.generation)
        if (currentIdentity == null) {
            return BranchResult.SessionChanged
        }

        val request =
            try {
                val url =
                    requireNotNull(
                        session.baseUrl.resolve("chat/$chatServerId/messages/$assistantServerId/branch"),
                    )
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + currentIdentity.accessToken)
                    .header("Accept", "application/json")
                    .post(ByteArray(0).toRequestBody(null))
                    .build()
            } catch (e: IllegalArgumentException) {
                // Also reached when resolve returns null, via requireNotNull.
                return BranchResult.Rejected("Некорректный адрес запроса.")
            }

        val call = session.client.newCall(request)
        // Cancels the call if the calling coroutine is cancelled while it is in flight.
        val job = cancelCallWithCoroutine(call)
        val newServerId =
            try {
                withContext(Dispatchers.IO) {
                    call.execute().use { response ->
                        if (!response.isSuccessful) null else response.body.newServerId()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than become a result, so it is rethrown
                // before the broader catches.
                throw e
            } catch (e: IOException) {
                // The POST may already have been sent, so its outcome is unknown.
                return BranchResult.Ambiguous
            } catch (e: IllegalArgumentException) {
                // An argument error here is raised after the call started, so, like an I/O
                // failure, it leaves the outcome unknown.
                return BranchResult.Ambiguous
            } finally {
                // Runs on every path so the cancellation watcher never outlives the call.
                job.cancel()
            }

        if (newServerId == null) {
            // A session switch during the call is reported as such rather than as a failed branch.
            return if (!session.isCurrent(accountId, expected.generation)) {
                BranchResult.SessionChanged
            } else {
                BranchResult.Rejected("Не удалось создать ветку. Обновите историю чата.")
            }
        }

        // The branch exists on the server at this point; a failed refresh only asks
        // the user to reload the history.
        val syncResult =
            try {
                sync.syncChats(accountId)
            } catch (e: CancellationException) {
                // Rethrown first because the catch below would otherwise swallow coroutine
                // cancellation.
                throw e
            } catch (e: Exception) {
                return BranchResult.Rejected("Ветка создана, но список чатов не обновился. Загрузите историю.")
            }
        if (syncResult !is SyncResult.Success) {
            return BranchResult.Rejected("Ветка создана, но список чатов не обновился. Загрузите историю.")
        }
        val branch =
            dao.getChatByServerId(accountId, newServerId)
                ?: return BranchResult.Rejected("Ветка создана, но не найдена локально. Загрузите историю.")
        return BranchResult.Success(branch.localId)
    }
}
