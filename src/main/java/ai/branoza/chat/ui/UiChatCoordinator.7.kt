package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.cancelCallWithCoroutine
import ai.branoza.chat.data.api.pinChatRequest
import ai.branoza.chat.data.api.ChatSender
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.outbox.SchedulingFailureNotice
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// This excerpt shows part of the class UiChatCoordinator. It covers pinning a chat on the server,
// deleting and stopping chats, and setting the reasoning level and scheduling notices.
// Used here, declared in other parts:
//   private fun online(): Boolean
class UiChatCoordinator internal constructor(
    val session: AuthSession,
    private val sender: ChatSender,
    private val scope: CoroutineScope,
    private val identity: StateFlow<SessionIdentity>,
    val dao: ChatDao,
    internal val commitGate: SessionCommitGate,
    private val schedulingFailureNotice: SchedulingFailureNotice,
) {
    private val _notice = MutableStateFlow<String?>(null)

    private suspend fun syncPinnedWithServer(
        accountId: String,
        generationAtMutation: Long,
        serverId: String,
        pinned: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            if (!online()) {
                _notice.value = "Закрепление сохранено на устройстве: " +
                    "нет подключения, сервер не обновлён."
                return@withContext
            }
            // A null identity means the account or its generation no longer matches, so the server
            // sync is skipped and the local pin stays.
            val identity = session.snapshot().identityFor(accountId, generationAtMutation)
                ?: return@withContext
            val call = try {
                session.client.newCall(
                    pinChatRequest(
                        session.baseUrl,
                        serverId,
                        pinned,
                        identity.accessToken,
                    )
                )
            } catch (_: IllegalArgumentException) {
                // Local metadata remains intact.
                return@withContext
            }

            // Ties the HTTP call to this coroutine's cancellation; the handle is cancelled in
            // finally on success, error and cancellation alike.
            val cancelCall = cancelCallWithCoroutine(call)
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        _notice.value =
                            "Закрепление сохранено на устройстве, но сервер не подтвердил " +
                                "(HTTP ${response.code})."
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops and no failure notice is
                // shown.
                throw error
            } catch (_: IOException) {
                _notice.value =
                    "Закрепление сохранено на устройстве, но сервер не подтвердил."
            } finally {
                cancelCall.cancel()
            }
        }
    }

    enum class DeleteChatResult { DELETED, NOT_FOUND, BUSY, SESSION_CHANGED }

    /** Удалить чат локально вместе с файлами вложений. */
    suspend fun deleteChat(accountId: String, chatId: String): DeleteChatResult {
        // Captured first so a session change during the steps below is detected.
        val generation = session.generation()
        val chat = dao.getChat(accountId, chatId) ?: return DeleteChatResult.NOT_FOUND
        // Checked after the read so a chat loaded under a stale session is not reported as found.
        if (!session.isCurrent(accountId, generation)) {
            return DeleteChatResult.SESSION_CHANGED
        }
        // Collected before the delete, since files are removed only after the row delete succeeds.
        val availableAttachmentPaths = dao.chatAttachmentPaths(accountId, chatId)
        // Null from the gate means the session changed before the commit, so nothing was deleted.
        val deleted = commitGate.withCurrent(accountId, generation) {
            dao.deleteChatIfIdle(accountId, chatId)
        } ?: run {
            return DeleteChatResult.SESSION_CHANGED
        }
        if (!deleted) {
            // The chat is not idle, so it is kept as it is.
            return DeleteChatResult.BUSY
        }
        // Each file is tried on its own; a failed delete is ignored and the result stays DELETED.
        for (path in availableAttachmentPaths) {
            runCatching { File(path).delete() }
        }
        return DeleteChatResult.DELETED
    }

    /** Снять уведомление об ошибке/факте синхронизации. */
    fun clearNotice() {
        _notice.value = null
    }

    /**
     * Кнопка «стоп». Либо снимает из очереди ещё не отправленный запрос,
     * либо просит отправителя остановить уже начатую генерацию.
     */
    enum class StopResult { NOT_ACTIVE, STOPPED_BEFORE_SEND, STOP_REQUESTED }

    suspend fun stopGeneration(accountId: String, chatId: String): StopResult {
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return StopResult.NOT_ACTIVE
        val purgedBeforeSend = commitGate.withCurrent(accountId, generation) {
            dao.stopQueuedChat(accountId, chatId)
        } ?: return StopResult.NOT_ACTIVE
        // True means the queued request was purged before sending, so the sender has nothing to
        // stop.
        if (purgedBeforeSend) return StopResult.STOPPED_BEFORE_SEND
        // False means no generation is running for this chat.
        return if (sender.requestStop(chatId)) {
            StopResult.STOP_REQUESTED
        } else {
            StopResult.NOT_ACTIVE
        }
    }

    /** Сохранить выбор уровня. */
    suspend fun setReasoningLevel(accountId: String, level: String) {
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return
        // A stale session drops the change without any signal.
        commitGate.withCurrent(accountId, generation) {
            dao.setReasoningLevel(accountId, level)
        }
    }

    /** Закрыть предупреждение планировщика. */
    internal fun dismissSchedulingNotice(notice: SchedulingFailureNotice.Notice) {
        schedulingFailureNotice.dismiss(notice)
    }

}
