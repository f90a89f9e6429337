package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity
import ai.branoza.chat.data.db.reasoningLadder
import android.content.Context
import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

class UiChatCoordinator(private val context: Context, private val session: AuthSession) {
    val database = ChatDatabase.getInstance(context.applicationContext)
    private val dao = database.chatDao()
    private val authMutex = Mutex()
    private val enqueueMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Queues a user message and its assistant reply for sending, after checking the chat state
     * and the session.
     */
    suspend fun enqueue(accountId: String, chatId: String, modelId: String, text: String, reasoningLevel: String?) = enqueueMutex.withLock {
        val generation = session.generation()
        // The generation captured here is checked again inside the transaction, so a sign-out or
        // account switch in between aborts the send.
        if (!session.isCurrent(accountId, generation)) throw IllegalStateException("Сессия изменилась")
        val content = text.trim()
        require(content.isNotEmpty()) { "Введите сообщение" }
        val model = dao.getModels(accountId).firstOrNull { it.id == modelId }
            ?: throw IllegalStateException("Выберите доступную текстовую модель")
        // A level not on the model's ladder becomes null and is left out of the payload.
        val normalizedLevel = reasoningLevel?.takeIf { it in model.reasoningLadder() }
        val chat = dao.getChat(accountId, chatId) ?: throw IllegalArgumentException("Чат не найден")
        if (chat.moderated) throw IllegalStateException("Чат недоступен")
        if (!chat.historyComplete) throw IllegalStateException("История чата не подтверждена; отправка недоступна")
        if (dao.moderatedMessages(accountId, chatId) != 0) throw IllegalStateException("История чата недоступна; создайте новый чат")
        // Only one unresolved send is allowed per chat.
        if (dao.activeOperations(accountId, chatId) != 0) throw IllegalStateException("Предыдущая отправка ещё не разрешена")
        val history = dao.getMessages(accountId, chatId)
        val messages = JSONArray()
        // Only confirmed turns go to the server. Queued, failed or moderated messages are
        // excluded.
        history.filter { !it.moderated && (it.role == "user" && it.status == "sent" || it.role == "assistant" && it.status == "succeeded") }
            .forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
        messages.put(JSONObject().put("role", "user").put("content", content))

        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("request_id", requestId)
            .put("model", modelId)
            .put("messages", messages)
            .put("route_mode", "chat")
            .apply { normalizedLevel?.let { put("reasoning_level", it) } }
        chat.serverId?.let { payload.put("chat_id", it) }
        // The timestamp is kept strictly after the newest stored message, even if the clock has
        // gone back. For example, a clock at 1000 and a last message at 1500 give 1501, and the
        // assistant placeholder then gets 1502.
        val createdAt = maxOf(System.currentTimeMillis(), (history.maxOfOrNull { it.createdAt } ?: 0L) + 1L)
        val userMessageId = UUID.randomUUID().toString()
        val assistantMessageId = UUID.randomUUID().toString()
        val userMessage = MessageEntity(
            accountId = accountId, id = userMessageId, chatId = chatId, serverId = null, role = "user",
            content = content, createdAt = createdAt, status = "queued", modelId = modelId
        )
        val assistantMessage = MessageEntity(
            accountId = accountId, id = assistantMessageId, chatId = chatId, serverId = null, role = "assistant",
            content = "", createdAt = createdAt + 1, status = "queued", modelId = modelId
        )
        val outbox = OutboxEntity(
            accountId = accountId, requestId = requestId, chatId = chatId,
            localUserMessageId = userMessageId, localAssistantMessageId = assistantMessageId,
            payloadJson = payload.toString(), createdAt = createdAt
        )
        authMutex.withLock {
            // A caller cancelled while waiting for the lock stops here. Past this point the write
            // and kick always run.
            coroutineContext.ensureActive()
            // Локальная запись и kick выполняются до конца, даже если вызывающего отменили.
            withContext(NonCancellable) {
                database.withTransaction {
                    // Повторная проверка состояния уже внутри транзакции.
                    if (!session.isCurrent(accountId, generation)) error("Сессия изменилась")
                    val currentChat = dao.getChat(accountId, chatId) ?: error("Чат не найден")
                    // Any change to the chat since the snapshot taken before the lock aborts the
                    // send, so the payload always matches the history being written.
                    if (currentChat.moderated || !currentChat.historyComplete || currentChat.offset != chat.offset || currentChat.historyComplete != chat.historyComplete || currentChat.serverId != chat.serverId || currentChat.syncRevision != chat.syncRevision)
                        error("История изменилась; повторите отправку")
                    if (dao.moderatedMessages(accountId, chatId) != 0)
                        error("В истории появился недоступный материал; создайте новый чат")
                    val currentHistory = dao.getMessages(accountId, chatId)
                    // Messages are compared as whole lists. An edit, insert or status change by
                    // sync in between rejects the send.
                    if (currentHistory != history || dao.activeOperations(accountId, chatId) != 0) error("История изменилась; повторите отправку")
                    dao.insertOutbox(outbox)
                    dao.insertMessage(userMessage)
                    dao.insertMessage(assistantMessage)
                    val wasDraft = currentChat.lastMessageAt == 0L
                    // An unpinned draft chat moves up to the new message's time. Pinned chats keep
                    // their time and pinned order.
                    val previewUpdatedAt = if (wasDraft && !currentChat.userPinned) maxOf(currentChat.updatedAt, currentChat.createdAt, createdAt) else currentChat.updatedAt
                    dao.updatePlacement(accountId, chatId, if (currentChat.userPinned) currentChat.pinnedOrder else null, previewUpdatedAt, previewUpdatedAt, true)
                    dao.updateTimes(accountId, chatId, createdAt, createdAt)
                    // Limits are applied after the inserts, within the same transaction.
                    enforceLocalLimits(accountId, "messages", maxMessagesPerAccount)
                    enforceLocalLimits(accountId, "outbox", maxOutboxPerAccount)
                }
                // This runs only after the transaction has committed.
                kick(accountId)
            }
        }
    }

}
