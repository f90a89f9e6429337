/*
 * Keeps a chat's local rows (chats, messages, outbox operations, attachments, photo uploads,
 * models and preferences) consistent while requests are queued, submitted, streamed, stopped or
 * recovered. An enqueue method inserts the messages and an outbox row. Photo methods move an
 * upload from queued through creating and uploading to complete or failed. Operation methods then
 * settle the outbox row once the stored row is submitting with one more attempt than the caller's
 * queued snapshot. Guarded methods re-read the stored rows and refuse or throw when they differ
 * from the caller's snapshot, so stale state is not written back. A failed check inside a
 * @Transaction method throws and rolls back the writes already made.
 */
package ai.branoza.chat.data.db

import androidx.room.Dao
import androidx.room.Transaction
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abstract base for the chat store. Every method that looks up or changes rows by id also takes an
 * accountId. The open methods contain their own steps, so a subclass that overrides one replaces
 * that whole sequence for every caller.
 */
@Dao
abstract class ChatDao {
    // Deletes the chat only when it exists and no outbox work or photo upload of it is still unfinished.
    open suspend fun deleteChatIfIdle(accountId: String, chatId: String): Boolean {
        // A missing chat returns false before any count or delete runs.
        getChat(accountId, chatId) ?: return false
        // Both counts must be zero. A single unfinished operation or pending upload makes the
        // method return false with nothing deleted.
        if (unfinishedOutboxCount(accountId, chatId) > 0 || unfinishedUploadCount(accountId, chatId) > 0) return false
        // The order is uploads, then outbox entries, so the chat row itself is removed last.
        deleteChatUploads(accountId, chatId)
        deleteChatOutbox(accountId, chatId)
        deleteChat(accountId, chatId)
        return true
    }

    /**
     * Callers here require exactly 1 changed row and pass the server id the chat is to carry.
     */
    abstract suspend fun acknowledgeChat(accountId: String, chatId: String, serverId: String): Int

    /**
     * Callers here require exactly 1 changed row and pass the server id the user message is to
     * carry.
     */
    abstract suspend fun acknowledgeUser(accountId: String, messageId: String, serverId: String): Int

    /**
     * The enqueue methods require 0 for the chat before inserting, so each enqueue path adds a
     * request only when the chat has none active.
     */
    abstract suspend fun activeOperations(accountId: String, chatId: String): Int

    /**
     * Adopts a different session for an uploading photo.
     *
     * Internal, so it is visible only within this module, unlike the other open photo methods.
     */
    @Transaction
    internal open suspend fun adoptPhotoReceipt(
        upload: PhotoUploadEntity,
        sessionId: String,
        offset: Long,
    ): Boolean {
        // Only an uploading photo with another existing session and no paused retry qualifies.
        if (
            upload.state != "uploading" ||
            upload.sessionId == null ||
            upload.sessionId == sessionId ||
            upload.retryPaused
        ) return false
        // Re-reading through retryablePhoto also runs validPhotoOwner, so the stored upload must
        // still be active and tied to a valid waiting operation.
        val retryable = retryablePhoto(upload.accountId, upload.clientUploadId)
        // Data-class equality compares every field, so any change since the caller's snapshot,
        // such as a new offset or retry field, returns false instead of overwriting it.
        if (retryable != upload) return false
        // The session must be a canonical UUID string. Malformed text throws from UUID.fromString,
        // and upper-case hex fails the round-trip comparison. The offset may be anywhere from 0 to
        // the size, for example 0..2048 for a 2048-byte photo.
        require(UUID.fromString(sessionId).toString() == sessionId && offset in 0..upload.size)
        // Keeps the state at uploading while swapping in the new session and offset. The
        // expected-state argument makes the write conditional, and only exactly one changed row
        // counts as success.
        return updatePhotoProgress(
            upload.accountId,
            upload.clientUploadId,
            upload.state,
            sessionId,
            offset,
            upload.state,
        ) == 1
    }

    abstract suspend fun chatAttachmentPaths(accountId: String, chatId: String): List<String>

    abstract suspend fun claimQueued(accountId: String, requestId: String, expectedPayload: String): Int

    abstract suspend fun claimQueued(accountId: String, requestId: String): Int

    // ---------- outbox + photo uploads -------------------------------------------
    @Transaction
    open suspend fun completePhotoUpload(entity: PhotoUploadEntity, serverId: String, url: String?, thumbUrl: String?): Boolean {
        // A paused upload is left untouched.
        if (entity.retryPaused) return false
        // The caller's snapshot must still equal the stored row field for field.
        if (getPhotoUpload(entity.accountId, entity.clientUploadId) != entity) return false
        if (entity.state != "uploading") return false
        // The upload must still be awaited by an outbox operation. validPhotoOwner then checks
        // that operation, its chat, both messages and the attachment together.
        val operation = waitingForPhoto(entity.accountId, entity.clientUploadId) ?: return false
        if (!validPhotoOwner(operation, entity)) return false
        // These re-reads supply the rows compared below. Any missing one ends with false and no
        // writes.
        val attachment = getAttachment(entity.accountId, entity.attachmentLocalId) ?: return false
        val user = getMessage(entity.accountId, operation.userMessageLocalId) ?: return false
        val chat = getChat(entity.accountId, operation.chatLocalId) ?: return false
        // The attachment must still be unsent (queued, with no server id) and belong to this user
        // message in this chat, with neither chat nor message moderated.
        if (chat.moderated || user.moderated ||
            user.chatLocalId != chat.localId ||
            attachment.messageLocalId != user.localId ||
            attachment.state != "queued" ||
            attachment.serverId != null
        ) return false
        // Unlike the checks above, a server id that is not a canonical UUID throws instead of
        // returning false.
        require(UUID.fromString(serverId).toString() == serverId)
        // The payload is parsed from the stored operation, not from the caller, so the id is added
        // to the text actually queued.
        val json = JSONObject(operation.payloadJson)
        val messages = json.getJSONArray("messages")
        // The payload must carry the operation's request id, must not already hold attachment_ids,
        // and must list at least one message. An empty array would break the last-element lookup
        // below.
        if (json.optString("request_id") != operation.requestId ||
            json.has("attachment_ids") ||
            messages.length() == 0
        ) return false
        // The last payload message must be a user turn whose text equals the stored user message;
        // for example, role user with content hi matches a user row whose content is hi.
        val source = messages.getJSONObject(messages.length() - 1)
        if (source.optString("role") != "user" || source.optString("content") != user.content) return false
        // Adds attachment_ids as a one-element array holding serverId. The original text is kept
        // for the conditional payload write below.
        json.put("attachment_ids", JSONArray().put(serverId))
        // Three writes follow in order: attachment, then upload progress, then payload. Each must
        // change exactly one row; a failed check throws and the transaction undoes the earlier
        // writes.
        val serverUpdated = finishPhotoAttachment(entity.accountId, attachment.localId, serverId, url, thumbUrl)
        check(serverUpdated == 1)
        // Marks the upload complete with the offset set to its full size, conditional on the state
        // in the snapshot.
        val progressUpdated = updatePhotoProgress(
            entity.accountId,
            entity.clientUploadId,
            entity.state,
            entity.sessionId,
            entity.size,
            "complete",
        )
        check(progressUpdated == 1)
        // Both the old payload text and the new one are passed, so the query receives what the row
        // should hold as well as its replacement.
        val payloadUpdated = freezePhotoPayload(entity.accountId, operation.requestId, operation.payloadJson, json.toString())
        check(payloadUpdated == 1)
        return true
    }

    abstract suspend fun deleteChat(accountId: String, chatId: String)

    abstract suspend fun deleteModels(accountId: String)

    /**
     * Inserts a plain text request. Both messages and the outbox row are validated against each
     * other and written in one transaction.
     */
    @Transaction
    open suspend fun enqueueMessage(
        userMessage: MessageEntity,
        assistantMessage: MessageEntity,
        outbox: OutboxEntity,
    ) {
        // The three rows must share one account, one chat, and the outbox's message ids. A
        // mismatch throws IllegalArgumentException before anything is read or written.
        require(userMessage.accountId == outbox.accountId && assistantMessage.accountId == outbox.accountId)
        require(userMessage.chatLocalId == outbox.chatLocalId && assistantMessage.chatLocalId == outbox.chatLocalId)
        require(userMessage.localId == outbox.userMessageLocalId && assistantMessage.localId == outbox.assistantMessageLocalId)
        // A new operation starts queued with no attempts. currentOwnedOperation later uses the
        // attempt count to recognise the submit claim.
        require(outbox.state == "queued" && outbox.attempts == 0)
        // A second request is rejected while the chat still has one active, with an
        // IllegalStateException carrying this message.
        check(activeOperations(outbox.accountId, outbox.chatLocalId) == 0) {
            "An earlier chat request is unresolved"
        }
        // A -1 row id fails the check, and the transaction rolls back, so a refused insert does
        // not leave a half-queued request.
        check(insertMessage(userMessage) != -1L)
        check(insertMessage(assistantMessage) != -1L)
        insertOutbox(outbox)
    }

    /**
     * Queues a request whose photo is not uploaded yet. The outbox row waits in waiting_photo, and
     * the attachment and photo upload rows are inserted beside the messages.
     */
    @Transaction
    open suspend fun enqueuePhotoMessage(
        userMessage: MessageEntity,
        assistantMessage: MessageEntity,
        outbox: OutboxEntity,
        attachment: AttachmentEntity,
        photoUpload: PhotoUploadEntity,
    ) {
        // All five rows must belong to the outbox's account.
        require(userMessage.accountId == outbox.accountId && assistantMessage.accountId == outbox.accountId &&
                attachment.accountId == outbox.accountId && photoUpload.accountId == outbox.accountId)
        require(userMessage.chatLocalId == outbox.chatLocalId && assistantMessage.chatLocalId == outbox.chatLocalId)
        // Links run from outbox to messages, from user message to attachment, and from attachment
        // to upload. The upload is tied to the message only through its attachment.
        require(userMessage.localId == outbox.userMessageLocalId &&
                assistantMessage.localId == outbox.assistantMessageLocalId &&
                attachment.messageLocalId == userMessage.localId &&
                photoUpload.attachmentLocalId == attachment.localId)
        // nextAttemptAt must also be 0, so the operation has no scheduled retry when created.
        require(outbox.state == "waiting_photo" && outbox.attempts == 0 && outbox.nextAttemptAt == 0L)
        // A photo message may have blank text while its outbox entry still waits for the photo.
        require(userMessage.role == "user" && userMessage.status == "queued" &&
                (userMessage.content.isNotBlank() || outbox.state == "waiting_photo") &&
                !userMessage.moderated &&
                assistantMessage.role == "assistant" && assistantMessage.status == "queued" &&
                !assistantMessage.moderated)
        // The attachment starts with no server id, url or thumbnail. completePhotoUpload later
        // requires it to be still queued with no server id.
        require(attachment.state == "queued" && attachment.serverId == null && attachment.url == null &&
            attachment.thumbUrl == null)
        // Attachment and upload must describe the same local file, with equal mime type and size.
        require(attachment.localPath == photoUpload.filePath && attachment.mimeType == photoUpload.mimeType &&
            attachment.size == photoUpload.size)
        // The upload must be fresh: queued, no session, offset 0, positive size, zeroed retry
        // fields and not paused. The hash must be 64 lower-case hex characters. The client id must
        // be 1 to 128 letters, digits, underscores or hyphens, so abc_123-X passes and an id
        // containing a space fails.
        require(
            photoUpload.state == "queued" && photoUpload.sessionId == null && photoUpload.offset == 0L &&
                photoUpload.size > 0L && photoUpload.retryAttempts == 0 &&
                photoUpload.retryHighWaterOffset == 0L && !photoUpload.retryPaused &&
                photoUpload.retryNotBefore == 0L &&
                photoUpload.filePath.isNotBlank() &&
                photoUpload.mimeType.startsWith("image/") &&
                Regex("[0-9a-f]{64}").matches(photoUpload.sha256) &&
                Regex("[A-Za-z0-9_-]{1,128}").matches(photoUpload.clientUploadId),
        )
        // JSONObject throws on text that is not a JSON object, and getJSONArray throws when
        // messages is absent, so a malformed payload also aborts the enqueue.
        val payload = JSONObject(outbox.payloadJson)
        // The request id must match the outbox and be a canonical UUID, and a model must be named.
        // attachment_ids must be absent because completePhotoUpload adds it. The last message must
        // be this user's text.
        require(payload.optString("request_id") == outbox.requestId &&
            UUID.fromString(outbox.requestId).toString() == outbox.requestId &&
            !payload.has("attachment_ids") &&
            payload.optString("model").isNotBlank() &&
            payload.getJSONArray("messages").let {
                it.length() > 0 && it.getJSONObject(it.length() - 1).let { message ->
                    message.optString("role") == "user" && message.optString("content") == userMessage.content
                }
            },
        )
        // requireNotNull throws when the chat row does not exist.
        val currentChat = requireNotNull(getChat(outbox.accountId, outbox.chatLocalId))
        // Either the chat has no server id and the payload has no chat_id, or the payload's
        // chat_id equals the chat's server id. A chat with server id c1 and payload chat_id c1
        // passes; a chat without a server id and payload chat_id c1 throws.
        require(!currentChat.moderated && ((currentChat.serverId == null && !payload.has("chat_id")) ||
                currentChat.serverId != null && payload.optString("chat_id") == currentChat.serverId))
        // Same one-active-request rule as enqueueMessage.
        check(activeOperations(outbox.accountId, outbox.chatLocalId) == 0) {
            "An earlier chat request is unresolved"
        }
        // Messages go in before the outbox, attachment and upload rows.
        check(insertMessage(userMessage) != -1L && insertMessage(assistantMessage) != -1L)
        insertOutbox(outbox)
        insertAttachment(attachment)
        insertPhotoUpload(photoUpload)
    }

    /**
     * Unlike enqueuePhotoMessage, it takes no PhotoUploadEntity.
     */
    @Transaction
    open suspend fun enqueueUploadedPhotoMessage(
        userMessage: MessageEntity,
        assistantMessage: MessageEntity,
        outbox: OutboxEntity,
        attachment: AttachmentEntity,
    ) {
        require(userMessage.accountId == outbox.accountId && assistantMessage.accountId == outbox.accountId)
        require(attachment.accountId == outbox.accountId)
        require(userMessage.chatLocalId == outbox.chatLocalId && assistantMessage.chatLocalId == outbox.chatLocalId)
        require(userMessage.localId == outbox.userMessageLocalId && assistantMessage.localId == outbox.assistantMessageLocalId)
        require(attachment.messageLocalId == userMessage.localId)
        // Starts queued rather than waiting_photo, because the photo already has a server id.
        require(outbox.state == "queued" && outbox.attempts == 0)
        // Unlike the waiting-photo path, the user text must not be blank here.
        require(
            userMessage.role == "user" &&
                userMessage.status == "queued" &&
                userMessage.content.isNotBlank() &&
                !userMessage.moderated &&
                assistantMessage.role == "assistant" &&
                assistantMessage.status == "queued" &&
                !assistantMessage.moderated,
        )
        // The attachment must already be complete, with a server id, positive size and an image
        // mime type.
        require(
            attachment.state == "complete" &&
                attachment.serverId != null &&
                attachment.size > 0L &&
                attachment.mimeType.startsWith("image/"),
        )
        val payload = JSONObject(outbox.payloadJson)
        require(payload.optString("request_id") == outbox.requestId)
        // attachment_ids must hold exactly the attachment's server id; for server id s1 the array
        // must be exactly [s1], and two ids or a different id throws.
        val ids = payload.optJSONArray("attachment_ids")
        require(ids != null && ids.length() == 1 && ids.optString(0) == attachment.serverId)
        val messages = payload.getJSONArray("messages")
        // takeIf avoids indexing an empty array. A null user then fails the require below.
        val user = messages.takeIf { it.length() > 0 }?.getJSONObject(messages.length() - 1)
        require(
            user != null &&
                user.optString("role") == "user" &&
                user.optString("content") == userMessage.content,
        )
        // Same one-active-request rule as the other enqueue methods.
        check(activeOperations(outbox.accountId, outbox.chatLocalId) == 0) {
            "An earlier chat request is unresolved"
        }
        // Writes messages first, then the outbox, then the attachment. No upload row is written on
        // this path.
        check(insertMessage(userMessage) != -1L)
        check(insertMessage(assistantMessage) != -1L)
        insertOutbox(outbox)
        insertAttachment(attachment)
    }

    /**
     * The protected fail queries declared in this group are called only from
     * quarantineInvalidWork.
     */
    protected abstract suspend fun failInvalidPhotoAttachments(accountId: String): Int

    protected abstract suspend fun failModeratedHistoryMessages(accountId: String): Int

    protected abstract suspend fun failModeratedHistoryOperations(accountId: String): Int

    protected abstract suspend fun failOperationsWithoutPhoto(accountId: String): Int

    protected abstract suspend fun failOrphanPhotoUploads(accountId: String): Int

    protected abstract suspend fun failSharedOperations(accountId: String): Int

    /**
     * Both callers pass succeeded or failed as status and require exactly 1 changed row.
     */
    abstract suspend fun finishAssistant(
        accountId: String,
        messageId: String,
        serverId: String,
        content: String,
        reasoning: String?,
        status: String,
        error: String?,
    ): Int

    /** Completes the assistant response before releasing the queue item. */
    @Transaction
    open suspend fun finishOperation(
        entity: OutboxEntity,
        message: MessageEntity,
        state: String,
    ) {
        // Only the two final states are accepted. Stopped and unknown outcomes go through
        // finishStoppedOperation and markOperationUnknown.
        require(state == "succeeded" || state == "failed")
        // The message passed in must be this operation's assistant reply. Its text, reasoning and
        // error are what gets written.
        require(
            entity.accountId == message.accountId &&
                entity.assistantMessageLocalId == message.localId,
        )
        // Throws unless the stored row is this queued snapshot, moved to submitting by one claim
        // and still exclusively owned.
        check(currentOwnedOperation(entity, "submitting"))
        // A missing or moderated assistant row is skipped, yet the outbox row is still finished
        // below.
        val current = getMessage(entity.accountId, message.localId)
        if (current != null && !current.moderated) {
            // An assistant id that points at a row in another chat or with another role throws,
            // rolling back the transaction.
            check(
                current.chatLocalId == entity.chatLocalId &&
                    current.role == "assistant",
            )
            // The stored row is updated from the caller's message, not from current, and
            // requireNotNull throws when that message has no server id.
            val finished = finishAssistant(
                accountId = message.accountId,
                messageId = message.localId,
                serverId = requireNotNull(message.serverId),
                content = message.content,
                reasoning = message.reasoning,
                status = state,
                error = message.error,
            )
            check(finished == 1)
        }
        // The conditional move from submitting to the final state must change exactly one row.
        val queue = transitionOutbox(
            accountId = entity.accountId,
            requestId = entity.requestId,
            expectedState = "submitting",
            state = state,
        )
        check(queue == 1)
    }

    /**
     * Called only from completePhotoUpload, which requires one changed row.
     */
    protected abstract suspend fun finishPhotoAttachment(
        accountId: String,
        attachmentId: String,
        serverId: String,
        url: String?,
        thumbUrl: String?,
    ): Int

    /**
     * Stops a claimed request. After the ownership check, the outbox moves from submitting to
     * stopped, and only then are messages touched. The assistant row gets the partial content and
     * reasoning when it is an unmoderated assistant row of this chat. The user row is passed its
     * own content and reasoning, only while it is an unmoderated, still-queued user row of this
     * chat. Returns false with no writes when ownership or the transition fails; the message
     * updates do not affect the result.
     */
    @Transaction open suspend fun finishStoppedOperation(operation: OutboxEntity, content: String, reasoning: String?): Boolean { if (!currentOwnedOperation(operation, "submitting")) return false; val accountId = operation.accountId; if (transitionOutbox(accountId, operation.requestId, "submitting", "stopped") != 1) return false; getMessage(accountId, operation.assistantMessageLocalId)?.let { if (it.chatLocalId == operation.chatLocalId && it.role == "assistant" && !it.moderated) updateStoppedContent(accountId, it.localId, content, reasoning) }; getMessage(accountId, operation.userMessageLocalId)?.let { if (it.chatLocalId == operation.chatLocalId && it.role == "user" && !it.moderated && it.status == "queued") updateStoppedContent(accountId, it.localId, it.content, it.reasoning) }; return true }

    abstract suspend fun getAttachment(accountId: String, attachmentId: String): AttachmentEntity?

    abstract suspend fun getAttachments(accountId: String, messageId: String): List<AttachmentEntity>

    abstract suspend fun getChat(accountId: String, chatId: String): ChatEntity?

    abstract suspend fun getChatByServerId(accountId: String, serverId: String): ChatEntity?

    abstract suspend fun getMessage(accountId: String, messageId: String): MessageEntity?

    abstract suspend fun getMessageByServerId(accountId: String, serverId: String): MessageEntity?

    abstract suspend fun getMessages(accountId: String, chatId: String): List<MessageEntity>

    abstract suspend fun getModels(accountId: String): List<ModelEntity>

    /**
     * Read by the guarded methods to compare the stored row with the caller's snapshot.
     */
    abstract suspend fun getOutbox(accountId: String, requestId: String): OutboxEntity?

    abstract suspend fun getPhotoUpload(accountId: String, clientUploadId: String): PhotoUploadEntity?

    abstract suspend fun getPreferences(accountId: String): AccountPreferencesEntity?

    abstract suspend fun holdRemoteChat(accountId: String, serverId: String): Int

    abstract suspend fun holdRemoteMessage(accountId: String, chatId: String, serverId: String): Int

    abstract suspend fun insertAttachment(attachment: AttachmentEntity)

    abstract suspend fun insertChat(chat: ChatEntity): Long

    /**
     * Callers here treat a result of -1 as a failed insert.
     */
    abstract suspend fun insertMessage(message: MessageEntity): Long

    abstract suspend fun insertModels(models: List<ModelEntity>)

    abstract suspend fun insertOutbox(outbox: OutboxEntity)

    abstract suspend fun insertPhotoUpload(upload: PhotoUploadEntity)

    /**
     * Called before a preference update so that update has a row to change. The returned id is not
     * used by callers here.
     */
    protected abstract suspend fun insertPreferences(preferences: AccountPreferencesEntity): Long

    abstract suspend fun insertRemoteAttachment(attachment: AttachmentEntity): Long

    abstract suspend fun markInterruptedMessages(accountId: String)

    abstract suspend fun markInterruptedUnknown(accountId: String): Int

    abstract suspend fun markMessageUnknown(accountId: String, messageId: String)

    /**
     * Moves a submitting operation to unknown when its outcome is unclear, and keeps any partial
     * reply.
     */
    @Transaction
    open suspend fun markOperationUnknown(operation: OutboxEntity, content: String?) {
        // A missing row ends the call silently. The method returns nothing, so callers cannot tell
        // which step stopped it.
        val stored = getOutbox(operation.accountId, operation.requestId) ?: return
        // Ownership is read before the transition, because currentOwnedOperation compares the
        // stored state with submitting, and the transition changes that state.
        val owned = currentOwnedOperation(operation, "submitting")
        // The stored row must match the caller's snapshot apart from the submit claim's state and attempt count.
        if (stored.state != "submitting" ||
            stored.attempts != operation.attempts + 1 ||
            stored.copy(state = operation.state, attempts = operation.attempts) != operation
        ) return
        // The outbox moves to unknown even when not exclusively owned. Only the message writes
        // below depend on ownership.
        if (transitionOutbox(operation.accountId, operation.requestId, "submitting", "unknown") != 1) return
        if (!owned) return
        val message = getMessage(operation.accountId, operation.assistantMessageLocalId) ?: return
        // Only an unmoderated assistant row of this chat that is still queued, submitting or
        // streaming is changed. A row that is already finished keeps its text.
        if (message.chatLocalId != operation.chatLocalId ||
            message.role != "assistant" ||
            message.moderated ||
            message.status !in setOf("queued", "submitting", "streaming")
        ) return
        // A null content leaves the stored text as it is. Otherwise the partial text is written
        // with the existing reasoning before markMessageUnknown runs.
        content?.let { updateStreamingContent(operation.accountId, message.localId, it, message.reasoning) }
        markMessageUnknown(operation.accountId, message.localId)
    }

    abstract suspend fun mergeRemoteChat(accountId: String, serverId: String, title: String, updatedAt: Long, pinned: Boolean): Int

    abstract suspend fun mergeRemoteDiagrams(accountId: String, chatId: String, serverId: String, diagramsJson: String): Int

    abstract suspend fun mergeRemoteMessage(
        accountId: String,
        chatId: String,
        serverId: String,
        role: String,
        content: String,
        reasoning: String?,
        createdAt: Long,
        status: String,
        model: String?,
        error: String?,
    ): Int

    abstract suspend fun nextQueued(accountId: String, now: Long): OutboxEntity?

    abstract fun observeChatAttachments(accountId: String, chatId: String): Flow<List<AttachmentEntity>>

    abstract fun observeChatPhotoUploads(accountId: String, chatId: String): Flow<List<PhotoUploadEntity>>

    abstract fun observeChats(accountId: String): Flow<List<ChatEntity>>

    abstract fun observeModels(accountId: String): Flow<List<ModelEntity>>

    abstract fun observePreferences(accountId: String): Flow<AccountPreferencesEntity?>

    abstract fun observeRecentMessages(accountId: String, chatId: String, limit: Int): Flow<List<MessageEntity>>

    abstract suspend fun pendingPhotoUploads(accountId: String): List<PhotoUploadEntity>

    abstract suspend fun putPreferences(preferences: AccountPreferencesEntity)

    // Returns the number of operations and photo uploads that were marked failed.
    @Transaction
    open suspend fun quarantineInvalidWork(accountId: String): Int {
        // quarantinePreviouslyAttempted returns a count, and only a positive count marks
        // interrupted messages.
        if (quarantinePreviouslyAttempted(accountId) > 0) markInterruptedMessages(accountId)
        // Each query sees the rows as earlier steps left them inside this one transaction, so
        // moving a step can change what later steps catch. In each related pair, the message or
        // attachment step runs before the matching operation step.
        failInvalidPhotoAttachments(accountId)
        failModeratedHistoryMessages(accountId)
        val failedModeratedOperations = failModeratedHistoryOperations(accountId)
        failInvalidOperationMessages(accountId)
        val failedInvalidOperations = failInvalidOperations(accountId)
        val failedSharedOperations = failSharedOperations(accountId)
        val failedOrphanPhotoUploads = failOrphanPhotoUploads(accountId)
        failMessagesWithoutPhoto(accountId)
        failAttachmentsWithoutUpload(accountId)
        val failedUnrecoverableOperations = failOperationsWithoutPhoto(accountId)
        // Only five of the ten fail queries count toward the result; the message and attachment
        // counts are dropped. For example, two moderated operations plus one orphan upload return
        // 3.
        return failedModeratedOperations + failedInvalidOperations + failedSharedOperations +
            failedOrphanPhotoUploads + failedUnrecoverableOperations
    }

    protected abstract suspend fun quarantinePreviouslyAttempted(accountId: String): Int

    /**
     * Stores the server ids carried by the passed chat and user message. The require rejects a
     * chat and message that do not belong together. After the ownership check, the next check ties
     * both to this operation and to the user role. Each acknowledge write must change exactly one
     * row, and a null server id makes requireNotNull throw. Any failure rolls back the other
     * write.
     */
    @Transaction open suspend fun recordAcknowledgement(op: OutboxEntity, chat: ChatEntity, userMessage: MessageEntity) { require(chat.accountId == userMessage.accountId && chat.localId == userMessage.chatLocalId); check(currentOwnedOperation(op, "submitting")); check(chat.accountId == op.accountId && chat.localId == op.chatLocalId && userMessage.localId == op.userMessageLocalId && userMessage.role == "user"); check(acknowledgeChat(chat.accountId, chat.localId, requireNotNull(chat.serverId)) == 1); check(acknowledgeUser(userMessage.accountId, userMessage.localId, requireNotNull(userMessage.serverId)) == 1) }

    /**
     * Both steps run in one transaction, with operations marked unknown before interrupted
     * messages are marked.
     */
    @Transaction
    open suspend fun recoverInterrupted(accountId: String) {
        markInterruptedUnknown(accountId)
        markInterruptedMessages(accountId)
    }

    /**
     * Settles an unknown operation from the three server ids and the final reply passed in.
     */
    @Transaction
    open suspend fun recoverOperation(
        entity: OutboxEntity,
        chatServerId: String,
        userServerId: String,
        assistantServerId: String,
        content: String,
        status: String,
        error: String?,
    ): Boolean {
        require(status == "succeeded" || status == "failed")
        // The stored row must equal the snapshot, still be unknown and still be exclusively owned.
        val outbox = getOutbox(entity.accountId, entity.requestId) ?: return false
        if (outbox != entity || outbox.state != "unknown" || exclusivelyOwned(outbox.accountId, outbox.requestId) != 1) return false

        // Each of the three rows must exist, be unmoderated, and belong to this chat in the
        // expected role.
        val chat = getChat(outbox.accountId, outbox.chatLocalId) ?: return false
        val user = getMessage(outbox.accountId, outbox.userMessageLocalId) ?: return false
        val assistant = getMessage(outbox.accountId, outbox.assistantMessageLocalId) ?: return false
        // A row that already has a server id must match the one passed, while a null id may take
        // it. A chat with server id c1 accepts c1 and rejects c2.
        if (chat.moderated || user.moderated || assistant.moderated
            || user.chatLocalId != chat.localId || assistant.chatLocalId != chat.localId
            || user.role != "user" || assistant.role != "assistant"
            || (chat.serverId != null && chat.serverId != chatServerId)
            || (user.serverId != null && user.serverId != userServerId)
            || (assistant.serverId != null && assistant.serverId != assistantServerId)) return false

        // The server ids must not already belong to other local rows.
        val chatTag = getChatByServerId(outbox.accountId, chatServerId)
        val userTag = getMessageByServerId(outbox.accountId, userServerId)
        val assistantTag = getMessageByServerId(outbox.accountId, assistantServerId)
        // Each server id may map to no row or to the row being recovered, and the user and
        // assistant must not share one id.
        if ((chatTag != null && chatTag.localId != chat.localId)
            || (userTag != null && userTag.localId != user.localId)
            || (assistantTag != null && assistantTag.localId != assistant.localId)
            || userServerId == assistantServerId) return false

        // Writes run in order, and each must change exactly one row. A failing check throws and
        // the transaction undoes the earlier writes.
        check(acknowledgeChat(outbox.accountId, chat.localId, chatServerId) == 1)
        check(acknowledgeUser(outbox.accountId, user.localId, userServerId) == 1)
        // The assistant keeps its stored reasoning. Only content, status, error and server id come
        // from the caller.
        check(finishAssistant(
            outbox.accountId, assistant.localId, assistantServerId, content, assistant.reasoning, status, error,
        ) == 1)
        // The transition is conditional on unknown, and it must change one row.
        check(transitionOutbox(outbox.accountId, outbox.requestId, "unknown", status) == 1)
        return true
    }

    /**
     * Marks one current, unclaimed queued operation as failed.
     */
    @Transaction
    open suspend fun rejectInvalidQueued(entity: OutboxEntity): Boolean {
        // Only a never-claimed queued snapshot qualifies.
        if (entity.state != "queued" || entity.attempts != 0) {
            return false
        }
        val current = getOutbox(entity.accountId, entity.requestId)
            ?: return false
        // Any difference from the stored row, such as an attempt count raised by a claim, returns
        // false.
        if (current != entity) {
            return false
        }
        // Ownership and both messages are read before the transition, while the row is still
        // queued.
        val ownedBySelf = exclusivelyOwned(
            accountId = entity.accountId,
            requestId = entity.requestId,
        ) == 1
        val user = getMessage(entity.accountId, entity.userMessageLocalId)
        val assistant = getMessage(
            entity.accountId,
            entity.assistantMessageLocalId,
        )
        // The operation fails whether or not it is exclusively owned. Ownership only decides
        // whether its messages are marked.
        val failed = transitionOutbox(
            accountId = entity.accountId,
            requestId = entity.requestId,
            expectedState = "queued",
            state = "failed",
        )
        if (failed != 1) {
            return false
        }
        // With a null user, user?.chatLocalId is null and the comparison is false, so the block is
        // skipped. A true comparison lets Kotlin treat user as non-null for the role check.
        if (
            ownedBySelf &&
            user?.chatLocalId == entity.chatLocalId &&
            user.role == "user"
        ) {
            markInvalidMessage(entity.accountId, user.localId)
        }
        if (
            ownedBySelf &&
            assistant?.chatLocalId == entity.chatLocalId &&
            assistant.role == "assistant"
        ) {
            markInvalidMessage(entity.accountId, assistant.localId)
        }
        return true
    }

    // Remembers the chat only if it exists and is not moderated.
    @Transaction open suspend fun rememberLastChat(accountId: String, chatId: String): Boolean = getChat(accountId, chatId)?.takeUnless(ChatEntity::moderated)?.also { insertPreferences(AccountPreferencesEntity(accountId)); check(updateLastChat(accountId, chatId) == 1) } != null

    // ---- Models --------------------------------------------------------------
    @Transaction open suspend fun replaceModels(accountId: String, models: List<ModelEntity>) { require(models.all { it.accountId == accountId }); deleteModels(accountId); insertModels(models) }

    /**
     * Returns a photo left in creating to queued. It must have no session, offset 0 and no paused
     * retry.
     */
    open suspend fun requeueRefusedPhotoCreate(entity: PhotoUploadEntity): Boolean {
        if (entity.state != "creating" || entity.sessionId != null || entity.offset != 0L ||
            entity.retryPaused
        ) return false
        // The stored row must equal the snapshot and still pass validPhotoOwner. The update then
        // expects creating and writes queued with no session at offset 0.
        val current = retryablePhoto(entity.accountId, entity.clientUploadId)
        return current == entity && updatePhotoProgress(
            entity.accountId, entity.clientUploadId, "creating", null, 0, "queued",
        ) == 1
    }

    // Counts the attempt and moves the earliest next retry forward before the upload starts.
    open suspend fun reservePhotoAttempt(
        accountId: String,
        clientUploadId: String,
        now: Long = System.currentTimeMillis(),
    ): PhotoUploadEntity? {
        // Null means the upload is not active, its operation no longer passes validPhotoOwner, or
        // its retry time has not come.
        val upload = retryablePhoto(accountId, clientUploadId) ?: return null
        // An upload whose retryNotBefore equals now may still run; only a later time refuses it.
        if (upload.retryNotBefore > now) return null
        // The attempt count is capped at 3: 0 becomes 1, 2 becomes 3, and 5 also becomes 3.
        val attempts = minOf(upload.retryAttempts, 2) + 1
        // The next allowed time is set before the attempt runs. With a positive delay, a second
        // reservation at the same now is refused.
        val notBefore = now + photoRetryDelay(attempts)
        // Writes the retry fields unpaused and keeps the high-water offset. Exactly one row must
        // change.
        check(
            updatePhotoRetry(
                accountId, clientUploadId, attempts, false, upload.retryHighWaterOffset, notBefore,
            ) == 1,
        )
        // Returns a copy carrying the new retry fields instead of re-reading the row.
        return upload.copy(retryAttempts = attempts, retryPaused = false, retryNotBefore = notBefore)
    }

    /** Rejects disappearance, state regression and out-of-range offsets in one transaction. */
    @Transaction
    open suspend fun savePhotoProgress(
        upload: PhotoUploadEntity,
        update: PhotoUploadEntity,
    ): Boolean {
        // No mutation is allowed once retry is paused.
        if (upload.retryPaused) return false

        // A stale snapshot of the upload is rejected.
        if (getPhotoUpload(upload.accountId, upload.clientUploadId) != upload) return false

        // As in completePhotoUpload, the upload must still be awaited by a valid waiting
        // operation.
        val operation = waitingForPhoto(upload.accountId, upload.clientUploadId) ?: return false
        if (!validPhotoOwner(operation, upload)) return false
        // Only sessionId, offset and state may differ from the snapshot. Any other changed field
        // throws.
        require(update == upload.copy(
            sessionId = update.sessionId,
            offset = update.offset,
            state = update.state,
        ))
        // Negative progress is invalid even when it arrives in `queued` with an unchanged value.
        require(update.offset in 0..update.size)
        val ascends = when (upload.state) {
            // A queued upload may only move to creating, without a session, at offset 0.
            "queued" -> update.state == "creating" && update.sessionId == null && update.offset == 0L
            // An uploading photo must keep its session.
            "uploading" -> update.state == "uploading" && update.sessionId == upload.sessionId
            // Creating may only move to uploading once a session exists.
            "creating" -> update.state == "uploading" && update.sessionId != null
            else -> false
        }
        // A move outside the table, such as queued straight to uploading, uploading with a new
        // session, or any move from another state, throws instead of returning false.
        require(ascends)
        // The write is conditional on the snapshot's state, so zero changed rows returns false.
        val updated = updatePhotoProgress(
            upload.accountId,
            upload.clientUploadId,
            upload.state,
            update.sessionId,
            update.offset,
            update.state,
        )
        if (updated != 1) return false

        // Persist the retry fields changed by the confirmed progress.
        val advanced = update.withConfirmedProgress()
        // When withConfirmedProgress returns the update unchanged, no retry write happens.
        if (advanced != update) {
            // Writes the advanced attempts, high-water offset and not-before time with the pause
            // cleared. Exactly one row must change.
            val clearedRetry = updatePhotoRetry(
                upload.accountId,
                upload.clientUploadId,
                advanced.retryAttempts,
                false,
                advanced.retryHighWaterOffset,
                advanced.retryNotBefore,
            )
            check(clearedRetry == 1)
        }
        return true
    }

    abstract suspend fun setChatPinned(accountId: String, chatId: String, pinned: Boolean): Int

    abstract suspend fun setChatTitle(accountId: String, chatId: String, title: String): Int

    abstract suspend fun setHistoryComplete(accountId: String, chatId: String, complete: Boolean): Int

    abstract suspend fun setHistoryCursor(accountId: String, chatId: String, cursor: String?): Int

    abstract suspend fun setMessageDiagrams(accountId: String, messageId: String, diagramsJson: String): Int

    abstract suspend fun setMessageRating(accountId: String, messageId: String, rating: String?): Int

    // ---- Preferences (per-account reasoning level etc.) ----------------------
    @Transaction open suspend fun setReasoningLevel(accountId: String, level: String): Boolean { insertPreferences(AccountPreferencesEntity(accountId)); return updateReasoningLevel(accountId, level) == 1 }

    @Transaction
    open suspend fun stopQueuedChat(accountId: String, chatId: String): Boolean {
        // Messages are stopped only when at least one queued operation was stopped. Otherwise
        // nothing changes and false is returned.
        if (stopQueuedOperations(accountId, chatId) == 0) return false
        stopQueuedMessages(accountId, chatId)
        return true
    }

    protected abstract suspend fun stopQueuedMessages(accountId: String, chatId: String): Int

    protected abstract suspend fun stopQueuedOperations(accountId: String, chatId: String): Int

    abstract suspend fun unknownOperations(accountId: String): List<OutboxEntity>

    abstract suspend fun updateChat(chat: ChatEntity)

    abstract suspend fun updateChatTitleIfVisible(accountId: String, chatId: String, title: String, updatedAt: Long): Int

    abstract suspend fun updateMessage(message: MessageEntity)

    /**
     * Saves streamed partial content while the caller still owns the submitting operation. The
     * assistant row must exist in this chat, have the assistant role and not be moderated;
     * otherwise it returns false with nothing written. reasoning defaults to null and is passed on
     * unchanged.
     */
    @Transaction open suspend fun updateOperationStream(operation: OutboxEntity, content: String, reasoning: String? = null): Boolean { if (!currentOwnedOperation(operation, "submitting")) return false; val message = getMessage(operation.accountId, operation.assistantMessageLocalId) ?: return false; if (message.chatLocalId != operation.chatLocalId || message.role != "assistant" || message.moderated) return false; updateStreamingContent(operation.accountId, message.localId, content, reasoning); return true }

    /**
     * Every caller passes the state it last read as expectedState and treats only a result of 1 as
     * success.
     */
    protected abstract suspend fun updatePhotoProgress(
        accountId: String,
        clientUploadId: String,
        expectedState: String,
        sessionId: String?,
        offset: Long,
        state: String,
    ): Int

    /**
     * paused is true only when called from deferPhotoAttempt; reservePhotoAttempt and
     * savePhotoProgress pass false.
     */
    protected abstract suspend fun updatePhotoRetry(
        accountId: String,
        clientUploadId: String,
        attempts: Int,
        paused: Boolean,
        highWater: Long,
        notBefore: Long,
    ): Int

    abstract suspend fun updateRegeneratedMessage(
        accountId: String,
        messageId: String,
        content: String,
        reasoning: String?,
        status: String,
        error: String?,
    ): Int

    /**
     * Called by finishStoppedOperation for both the assistant and the user row.
     */
    abstract suspend fun updateStoppedContent(accountId: String, messageId: String, content: String, reasoning: String?)

    /**
     * Called by updateOperationStream and markOperationUnknown.
     */
    abstract suspend fun updateStreamingContent(accountId: String, messageId: String, content: String, reasoning: String?)

    abstract suspend fun visibleMessageCount(accountId: String, chatId: String): Int

    /**
     * Every caller here passes the state it expects to leave and treats any count other than 1 as
     * failure.
     */
    abstract suspend fun transitionOutbox(accountId: String, requestId: String, expectedState: String, state: String): Int

    /**
     * Every photo method here that calls it stops, with false or null, when it returns null.
     */
    abstract suspend fun waitingForPhoto(accountId: String, clientUploadId: String): OutboxEntity?
    protected abstract suspend fun failWaitingPhoto(accountId: String, requestId: String): Int
    protected abstract suspend fun freezePhotoPayload(accountId: String, requestId: String, template: String, payload: String): Int
    protected abstract suspend fun failPhotoMessage(accountId: String, messageId: String, reason: String): Int
    protected abstract suspend fun failPhotoAttachment(accountId: String, attachmentId: String): Int

    protected abstract suspend fun updateReasoningLevel(accountId: String, level: String): Int

    /**
     * Callers treat 1 as owned, and any other count, 0 or more than 1, as not owned.
     */
    protected abstract suspend fun exclusivelyOwned(accountId: String, requestId: String): Int

    open suspend fun deferPhotoAttempt(accountId: String, clientUploadId: String, now: Long, minDelay: Long) {
        // An upload that is no longer retryable is left alone without error.
        val upload = retryablePhoto(accountId, clientUploadId) ?: return
        // The wait is never shortened: the result is the later of the stored time and now plus the
        // larger of the retry delay and minDelay. With stored 1000, now 500, delay 200 and
        // minDelay 300, it stays 1000; with stored 0, it becomes 800.
        val notBefore = maxOf(
            upload.retryNotBefore,
            now + maxOf(photoRetryDelay(upload.retryAttempts), minDelay),
        )
        // Pauses the retry while keeping the attempt count and high-water offset. Exactly one row
        // must change.
        check(
            updatePhotoRetry(
                accountId, clientUploadId, upload.retryAttempts, true,
                upload.retryHighWaterOffset, notBefore,
            ) == 1,
        )
    }

    @Transaction
    open suspend fun failPhotoUpload(entity: PhotoUploadEntity, reason: String): Boolean {
        // A paused upload, a stale snapshot or a state outside the three active ones returns false
        // before the operation is looked up.
        if (entity.retryPaused) return false
        if (getPhotoUpload(entity.accountId, entity.clientUploadId) != entity) return false
        if (entity.state !in setOf("queued", "creating", "uploading")) return false
        val operation = waitingForPhoto(entity.accountId, entity.clientUploadId) ?: return false
        if (!validPhotoOwner(operation, entity)) return false
        val attachment = getAttachment(entity.accountId, entity.attachmentLocalId) ?: return false
        // The attachment must belong to the operation's user message and still be queued.
        if (attachment.messageLocalId != operation.userMessageLocalId ||
            attachment.state != "queued"
        ) return false
        // Writes go to the outbox, attachment, upload, then both messages. The first three must
        // each change one row, or the transaction rolls back.
        val canceled = failWaitingPhoto(entity.accountId, operation.requestId)
        check(canceled == 1)
        val failedAttachment = failPhotoAttachment(entity.accountId, attachment.localId)
        check(failedAttachment == 1)
        // Keeps the snapshot's session and offset and writes failed, conditional on its state.
        val progressUpdated = updatePhotoProgress(
            entity.accountId,
            entity.clientUploadId,
            entity.state,
            entity.sessionId,
            entity.offset,
            "failed",
        )
        check(progressUpdated == 1)
        // The same reason is recorded on the user message and on the assistant message.
        failPhotoMessage(entity.accountId, operation.userMessageLocalId, reason)
        failPhotoMessage(entity.accountId, operation.assistantMessageLocalId, reason)
        return true
    }

    abstract suspend fun markInvalidMessage(accountId: String, messageId: String): Int

    /**
     * validPhotoOwner requires 0 for the operation's chat.
     */
    abstract suspend fun moderatedMessages(accountId: String, chatId: String): Int
    protected abstract suspend fun failInvalidOperationMessages(accountId: String): Int

    protected abstract suspend fun failMessagesWithoutPhoto(accountId: String): Int

    protected abstract suspend fun failAttachmentsWithoutUpload(accountId: String): Int

    protected abstract suspend fun failInvalidOperations(accountId: String): Int

    protected abstract suspend fun updateLastChat(accountId:String, chatId:String): Int

    protected abstract suspend fun unfinishedOutboxCount(accountId:String, chatId:String): Int

    protected abstract suspend fun unfinishedUploadCount(accountId:String, chatId:String): Int

    protected abstract suspend fun deleteChatUploads(accountId:String, chatId:String): Int

    protected abstract suspend fun deleteChatOutbox(accountId:String, chatId:String): Int

    /**
     * Checks that the stored operation is this queued one, moved to [state] by
     * exactly one claim, and still exclusively owned.
     */
    private suspend fun currentOwnedOperation(
        operation: OutboxEntity,
        state: String,
    ): Boolean {
        // A snapshot at Int.MAX_VALUE attempts is refused, because adding one below would overflow
        // to Int.MIN_VALUE.
        if (operation.state != "queued" || operation.attempts == Int.MAX_VALUE) {
            return false
        }
        val current = getOutbox(operation.accountId, operation.requestId)
            ?: return false
        // A queued snapshot with 2 attempts passes when the stored row is in the given state with
        // 3 attempts and equal in every other field. A stored count of 4, or any other changed
        // field, fails.
        return current.state == state &&
            current.attempts == operation.attempts + 1 &&
            current.copy(
                state = operation.state,
                attempts = operation.attempts,
            ) == operation &&
            exclusivelyOwned(
                accountId = operation.accountId,
                requestId = operation.requestId,
            ) == 1
    }

    // The upload may only go ahead while its outbox operation, chat, messages and attachment
    // still belong together and nothing in the chat has been moderated.
    private suspend fun validPhotoOwner(op: OutboxEntity, upload: PhotoUploadEntity): Boolean {
        // The operation must be an unattempted waiting_photo row of the upload's account, and it
        // must be exclusively owned.
        if (op.accountId != upload.accountId || op.state != "waiting_photo" || op.attempts != 0) return false
        if (exclusivelyOwned(op.accountId, op.requestId) != 1) return false
        val chat = getChat(op.accountId, op.chatLocalId) ?: return false
        val user = getMessage(op.accountId, op.userMessageLocalId) ?: return false
        val assistant = getMessage(op.accountId, op.assistantMessageLocalId) ?: return false
        // The attachment is found through the upload, so this also ties the upload to the user
        // message.
        val attachment = getAttachment(upload.accountId, upload.attachmentLocalId) ?: return false
        if (chat.moderated || user.moderated || assistant.moderated) return false
        if (user.chatLocalId != chat.localId || assistant.chatLocalId != chat.localId ||
            user.role != "user" || assistant.role != "assistant" ||
            attachment.messageLocalId != user.localId || attachment.state != "queued"
        ) return false
        // Besides these rows, no message in the chat may be moderated.
        return moderatedMessages(op.accountId, op.chatLocalId) == 0
    }

    /**
     * Returns the stored upload only while it is active and its waiting operation passes
     * validPhotoOwner. reservePhotoAttempt, deferPhotoAttempt, requeueRefusedPhotoCreate and
     * adoptPhotoReceipt all read through it.
     */
    private suspend fun retryablePhoto(
        accountId: String,
        clientUploadId: String,
    ): PhotoUploadEntity? {
        val upload = getPhotoUpload(accountId, clientUploadId) ?: return null
        // Complete, failed and any other state are not retryable.
        if (upload.state !in setOf("queued", "creating", "uploading")) return null
        val op = waitingForPhoto(accountId, clientUploadId) ?: return null
        return upload.takeIf { validPhotoOwner(op, it) }
    }
}
