package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatDao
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
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class UiChatCoordinator(
    private val context: Context,
    private val session: AuthSession,
    val database: ChatDatabase,
) {
    private val dao: ChatDao = database.dao
    private val enqueueMutex = Mutex()
    private val authMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * enqueueMutex serializes enqueues on this coordinator, so the activeOperations check and the
     * insert of the new outbox row cannot interleave with another enqueue.
     */
    suspend fun enqueueUploadedPhoto(
        accountId: String,
        chatId: String,
        modelId: String,
        text: String,
        photo: DraftPhotoUpload,
        reasoningLevel: String?,
    ) = enqueueMutex.withLock {
        // The generation is read once, before any work, and passed to queuePhotoRecords, so the
        // commit can be tied to this session.
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) error("Сессия изменилась")
        val normalized = text.trim()
        require(normalized.isNotEmpty()) { "Введите сообщение к фотографии" }
        val models = dao.getModels(accountId)
        val selectedModel = models.firstOrNull { it.id == modelId }
            ?: error("Выберите доступную текстовую модель")
        // A level missing from the model's ladder becomes null, and reasoning_level is then left
        // out of the request.
        val effectiveReasoning = reasoningLevel?.takeIf { it in selectedModel.reasoningLadder() }
        val chat = dao.getChat(accountId, chatId)
            ?: throw IllegalArgumentException("Чат не найден")
        val operatingChatId = chat.serverId
        check(!chat.moderated) { "Чат недоступен" }
        check(chat.historyComplete) { "История чата не подтверждена; отправка недоступна" }
        check(dao.moderatedMessages(accountId, chatId) == 0) {
            "История чата недоступна; создайте новый чат"
        }
        // Only one unresolved operation per chat is allowed.
        check(dao.activeOperations(accountId, chatId) == 0) {
            "Предыдущая отправка ещё не разрешена"
        }
        val chatMessages = dao.getMessages(accountId, chatId)
        // The client sends only resolved history.
        val history = chatMessages.filter {
            // Moderated messages, queued or failed user turns, and unfinished assistant replies
            // are never sent.
            !it.moderated &&
                (
                    (it.role == "user" && it.status == "sent") ||
                        (it.role == "assistant" && it.status == "succeeded")
                    )
        }
        val conversation = JSONArray()
        history.forEach {
            conversation.put(JSONObject().put("role", it.role).put("content", it.content))
        }
        // The new user turn always goes last, after the filtered history.
        conversation.put(JSONObject().put("role", "user").put("content", normalized))

        // The same id is the request_id and the outbox operationId.
        val requestId = UUID.randomUUID().toString()
        val sent = JSONArray().put(photo.serverId)
        val requestJson = JSONObject()
            .put("request_id", requestId)
            .put("model", modelId)
            .put("messages", conversation)
            .put("route_mode", "chat")
            .put("attachment_ids", sent)
        effectiveReasoning?.let { requestJson.put("reasoning_level", it) }
        // chat_id is sent only once the chat has a server id.
        operatingChatId?.let { requestJson.put("chat_id", it) }

        val now = System.currentTimeMillis()
        // Keeps the new pair after every stored message even if the clock is behind. With now =
        // 1000 and the latest createdAt = 1500, the user message gets 1501 and the assistant
        // placeholder 1502.
        val conversationSentAt = maxOf(now, (chatMessages.maxOfOrNull { it.createdAt } ?: 0L) + 1L)
        val userMessageId = UUID.randomUUID().toString()
        val assistantMessageId = UUID.randomUUID().toString()
        val attachmentId = UUID.randomUUID().toString()
        val userMessage = MessageEntity(
            accountId = accountId,
            id = userMessageId,
            chatId = chatId,
            serverId = null,
            role = "user",
            content = normalized,
            createdAt = conversationSentAt,
            status = "queued",
            model = modelId,
        )
        // The empty queued placeholder is later filled by the reply.
        val assistantMessage = MessageEntity(
            accountId = accountId,
            id = assistantMessageId,
            chatId = chatId,
            serverId = null,
            role = "assistant",
            content = "",
            createdAt = conversationSentAt + 1,
            status = "queued",
            model = modelId,
        )
        val outbox = OutboxEntity(
            accountId = accountId,
            operationId = requestId,
            localChatId = chatId,
            userMessageId = userMessageId,
            assistantMessageId = assistantMessageId,
            requestJson = requestJson.toString(),
            createdAt = conversationSentAt,
        )
        val attachment = AttachmentEntity(
            accountId = accountId,
            id = attachmentId,
            messageId = userMessageId,
            serverId = photo.serverId,
            localPath = photo.localPath,
            mimeType = photo.mimeType,
            size = photo.size,
            url = photo.url,
            thumbUrl = photo.thumbUrl,
            status = "complete",
        )
        // The commit runs under authMutex and is not cancelled once started, so the message rows,
        // the outbox entry and the attachment are written together.
        authMutex.withLock {
            // Cancellation is still honoured up to this point. After it, the transaction and
            // kick() run to the end even if the caller is cancelled.
            currentCoroutineContext().ensureActive()
            withContext(NonCancellable) {
                database.withTransaction {
                    queuePhotoRecords(
                        accountId = accountId,
                        generation = generation,
                        chatId = chatId,
                        chat = chat,
                        history = chatMessages,
                        userMessage = userMessage,
                        assistantMessage = assistantMessage,
                        operation = outbox,
                        attachment = attachment,
                        normalized = normalized,
                        now = conversationSentAt,
                    )
                }
                kick(accountId)
            }
        }
        }

}
