package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.api.cancelCallWithCoroutine
import ai.branoza.chat.data.api.rateMessageRequest
import ai.branoza.chat.data.api.renameChatRequest
import ai.branoza.chat.data.db.ChatDao
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class UiChatCoordinator(
    private val scope: CoroutineScope,
    val session: AuthSession,
    val dao: ChatDao,
    private val commitGate: SessionCommitGate,
    private val identity: StateFlow<SessionIdentity?>,
    private val _notice: MutableStateFlow<String?>,
) {

    private companion object {
        val WHITESPACE = "\\s+".toRegex()
    }

    private suspend fun syncRatingWithServer(
        accountId: String,
        generation: Long,
        serverId: String,
        rating: String,
    ): Unit = withContext(Dispatchers.IO) {
        if (!online()) {
            _notice.value = "Оценка сохранена на устройстве: нет подключения, сервер не обновлён."
            return@withContext
        }
        // The token is looked up for the captured generation; if that session is gone, nothing is
        // sent.
        val auth = session.snapshot().identityFor(accountId, generation)?.accessToken ?: return@withContext
        val request = try {
            session.client.newCall(rateMessageRequest(session.baseUrl, serverId, rating, auth))
        } catch (_: IllegalArgumentException) {
            return@withContext
        }
        // Cancels the HTTP call if this coroutine is cancelled; released in finally.
        val watcher = cancelCallWithCoroutine(request)
        try {
            request.execute().use { response ->
                if (!response.isSuccessful) {
                    _notice.value = "Оценка сохранена на устройстве, но сервер не подтвердил (HTTP ${response.code})."
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation propagates instead of becoming a notice.
            throw cancelled
        } catch (_: IOException) {
            _notice.value = "Оценка сохранена на устройстве, но сервер не подтвердил."
        } finally {
            watcher.cancel()
        }
    }

    /**
     * Переименовывает чат локально и, если у чата есть серверный id, отправляет
     * новое название на сервер. Возвращает `false`, если [title] после
     * нормализации пустой, сессия сменилась или строка чата не обновилась.
     */
    suspend fun renameChat(accountId: String, chatId: String, title: String): Boolean {
        // Trims, collapses each whitespace run to one space, then caps at 200 chars: "  My \n
        // chat " becomes "My chat".
        val normalized = title.trim().replace(WHITESPACE, " ").take(200)
        if (normalized.isEmpty()) return false
        // The generation is captured once, so a later session switch leaves the local write and
        // the server call tied to the account that started the rename.
        val requestGeneration = session.generation()
        if (!session.isCurrent(accountId, requestGeneration)) return false
        // withCurrent returns null when the session is no longer current, so nothing is written.
        val changed = commitGate.withCurrent(accountId, requestGeneration) {
            // Exactly one row updated means the chat exists for this account; 0 means it does not.
            dao.setChatTitle(accountId, chatId, normalized) == 1
        } ?: return false
        if (!changed) return false
        // A chat without a server id is local-only, so the rename succeeds without a network call.
        val serverId = dao.getChat(accountId, chatId)?.serverId ?: return true
        // Server failures only set a notice; the local rename stays and the result is still true.
        syncRenameWithServer(accountId, requestGeneration, serverId, normalized)
        return true
    }

    private suspend fun syncRenameWithServer(
        accountId: String,
        generation: Long,
        serverId: String,
        title: String,
    ): Unit = withContext(Dispatchers.IO) {
        if (!online()) {
            _notice.value = "Название изменено на устройстве: нет подключения, сервер не обновлён."
            return@withContext
        }
        val auth = session.snapshot().identityFor(accountId, generation)?.accessToken ?: return@withContext
        val request = try {
            session.client.newCall(
                renameChatRequest(session.baseUrl, serverId, title, auth),
            )
        } catch (_: IllegalArgumentException) {
            return@withContext
        }
        val watcher = cancelCallWithCoroutine(request)
        try {
            request.execute().use { response ->
                if (!response.isSuccessful) {
                    _notice.value = "Название изменено на устройстве, но сервер не подтвердил (HTTP ${response.code})."
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            _notice.value = "Название изменено на устройстве, но сервер не подтвердил."
        } finally {
            watcher.cancel()
        }
    }

}
