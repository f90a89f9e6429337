package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity
import ai.branoza.chat.data.db.PhotoUploadEntity
import ai.branoza.chat.data.db.reasoningLadder
import ai.branoza.chat.media.PhotoPreparer
import ai.branoza.chat.media.PhotoProfile
import android.content.Context
import android.net.Uri
import androidx.room.withTransaction
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the UiChatCoordinator class: the photo enqueue path, which checks the chat
// state, builds the outgoing request and local rows, and stores them with the photo file.
// Members used here and declared in other parts:
//   fun getDatabase(): ChatDatabase
//   fun kick(accountId: String)
class UiChatCoordinator(
    private val context: Context,
    private val session: AuthSession,
    private val database: ChatDatabase,
    private val dao: ChatDao,
    private val authMutex: Mutex,
    private val photoPreparer: PhotoPreparer,
    private val enqueueMutex: Mutex,
    private val scope: CoroutineScope,
    private val photoCleanup: Deferred<Unit>,
) {
    /**
     * Null means no upload speed has been measured yet; it is read here without a lock.
     */
    @Volatile private var measuredUploadBitsPerSecond: Long? = null

    suspend fun enqueuePhoto(
        accountId: String, chatId: String, modelId: String,
        text: String, uri: Uri, reasoningLevel: String?,
    ) {
        // The active-operation check and the insert both run under this lock, so two concurrent
        // enqueues cannot both pass the check.
        enqueueMutex.withLock {
            val generation = session.generation()
            check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
            val content = text.trim()
            val model = dao.getModels(accountId).firstOrNull { it.id == modelId }
                ?: error("Выберите доступную текстовую модель")
            // A level the model does not list becomes null, so reasoning_level is omitted from the
            // payload.
            val level = reasoningLevel?.takeIf { it in model.reasoningLadder() }
            val chat = dao.getChat(accountId, chatId) ?: throw IllegalArgumentException("Чат не найден")
            check(!chat.moderated) { "Чат недоступен" }
            check(chat.historyComplete) { "История чата не подтверждена; отправка недоступна" }
            check(dao.moderatedMessages(accountId, chatId) == 0) { "История чата недоступна; создайте новый чат" }
            check(dao.activeOperations(accountId, chatId) == 0) { "Предыдущая отправка ещё не разрешена" }
            val history = dao.getMessages(accountId, chatId)
            val messages = JSONArray()
            // Only non-moderated sent user messages and succeeded assistant replies go into the
            // request; queued or failed rows are left out.
            history.filter {
                !it.moderated && (it.role == "user" && it.status == "sent" ||
                    it.role == "assistant" && it.status == "succeeded")
            }
                .forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
            messages.put(JSONObject().put("role", "user").put("content", content))
            val requestId = UUID.randomUUID().toString()
            val payload = JSONObject().put("request_id", requestId).put("model", modelId)
                .put("messages", messages).put("route_mode", "chat")
            if (level != null) payload.put("reasoning_level", level)
            chat.serverId?.let { payload.put("chat_id", it) }
            photoCleanup.await()
            val prepared = photoPreparer.prepare(
                uri,
                PhotoProfile.forUploadSpeed(measuredUploadBitsPerSecond),
            )
            var committed = false
            try {
                val now = System.currentTimeMillis()
                // Puts the new message strictly after the newest stored one. Example: newest
                // createdAt 1000 and clock 900 give 1001; the assistant row then gets 1002.
                val nextAt = (history.maxOfOrNull { it.createdAt } ?: 0L) + 1L
                val createdAt = max(now, nextAt)
                val userId = UUID.randomUUID().toString()
                val assistantId = UUID.randomUUID().toString()
                val attachmentId = UUID.randomUUID().toString()
                val userMessage = MessageEntity(
                    accountId, userId, chatId, null, "user", content, createdAt, "queued", modelId,
                )
                val assistant = MessageEntity(
                    accountId, assistantId, chatId, null, "assistant", "", createdAt + 1, "queued", modelId,
                )
                val outbox = OutboxEntity(
                    accountId, requestId, chatId, userId, assistantId, payload.toString(), "waiting_photo",
                    createdAt,
                )
                val attachment = AttachmentEntity(
                    accountId, attachmentId, userId, localUri = prepared.file.absolutePath,
                    mimeType = "image/jpeg", size = prepared.size, status = "queued",
                )
                val upload = PhotoUploadEntity(
                    accountId, prepared.clientUploadId, attachmentId, prepared.file.absolutePath,
                    prepared.sha256, prepared.size, "image/jpeg", createdAt = createdAt, status = "queued",
                )
                // Checks the session again because photo preparation can take a while and the
                // session may have changed meanwhile.
                check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
                authMutex.withLock {
                    // Stops a cancelled caller before any write.
                    coroutineContext.ensureActive()
                    // Runs non-cancellable so a committed transaction always sets committed and
                    // calls kick; otherwise the finally block could delete a file the new rows
                    // point to.
                    withContext(NonCancellable) {
                        getDatabase().withTransaction {
                            enqueuePhotoTransaction(
                                accountId, generation, chatId, chat, history, userMessage, assistant,
                                outbox, attachment, upload, content, createdAt,
                            )
                        }
                        committed = true
                        kick(accountId)
                    }
                }
            } finally {
                // Deletes the prepared photo file unless its rows were committed, so a failed
                // check, a thrown error or cancellation leaves no unreferenced file behind.
                if (!committed) prepared.file.delete()
            }
        }
    }

}
