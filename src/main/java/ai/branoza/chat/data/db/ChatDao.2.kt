package ai.branoza.chat.data.db

import androidx.room.Dao
import androidx.room.Transaction
import org.json.JSONObject

@Dao
abstract class ChatDao {
    @Transaction
    open suspend fun markOperationUnknown(operation: OutboxEntity, content: String?) {
        val stored = getOutbox(operation.accountId, operation.requestId) ?: return
        // Evaluated before the transition below, while the row is still in the "submitting" state
        // this check is given.
        val owned = currentOwnedOperation(operation, "submitting")
        // The stored row must match the caller's snapshot apart from the submit claim's state and attempt count.
        if (stored.state != "submitting" ||
            stored.attempts != operation.attempts + 1 ||
            stored.copy(state = operation.state, attempts = operation.attempts) != operation
        ) return
        // Only one writer can move the row out of "submitting"; if another already did, nothing
        // else changes.
        if (transitionOutbox(operation.accountId, operation.requestId, "submitting", "unknown") != 1) return
        // Without ownership the outbox row still becomes "unknown", but the message is left
        // untouched.
        if (!owned) return
        val message = getMessage(operation.accountId, operation.assistantMessageLocalId) ?: return
        if (message.chatLocalId != operation.chatLocalId ||
            message.role != "assistant" ||
            message.moderated ||
            message.status !in setOf("queued", "submitting", "streaming")
        ) return
        // Null content keeps the streamed text already stored; reasoning is written back
        // unchanged.
        content?.let { updateStreamingContent(operation.accountId, message.localId, it, message.reasoning) }
        markMessageUnknown(operation.accountId, message.localId)
    }

    @Transaction
    open suspend fun stopQueuedChat(accountId: String, chatId: String): Boolean {
        // Messages are stopped only when at least one queued operation was stopped; otherwise
        // nothing changes and false is returned.
        if (stopQueuedOperations(accountId, chatId) == 0) return false
        stopQueuedMessages(accountId, chatId)
        return true
    }

    @Transaction
    open suspend fun enqueueMessage(
        userMessage: MessageEntity,
        assistantMessage: MessageEntity,
        outbox: OutboxEntity,
    ) {
        require(userMessage.accountId == outbox.accountId && assistantMessage.accountId == outbox.accountId)
        require(userMessage.chatLocalId == outbox.chatLocalId && assistantMessage.chatLocalId == outbox.chatLocalId)
        require(userMessage.localId == outbox.userMessageLocalId && assistantMessage.localId == outbox.assistantMessageLocalId)
        require(outbox.state == "queued" && outbox.attempts == 0)
        // At most one unresolved operation per chat. Checking inside the transaction keeps two
        // enqueues from both passing.
        check(activeOperations(outbox.accountId, outbox.chatLocalId) == 0) {
            "An earlier chat request is unresolved"
        }
        // A -1 row id means the message was not inserted; the exception rolls back the transaction
        // before any outbox row exists.
        check(insertMessage(userMessage) != -1L)
        check(insertMessage(assistantMessage) != -1L)
        insertOutbox(outbox)
    }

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
        require(outbox.state == "queued" && outbox.attempts == 0)
        require(
            userMessage.role == "user" &&
                userMessage.status == "queued" &&
                userMessage.content.isNotBlank() &&
                !userMessage.moderated &&
                assistantMessage.role == "assistant" &&
                assistantMessage.status == "queued" &&
                !assistantMessage.moderated,
        )
        require(
            attachment.state == "complete" &&
                attachment.serverId != null &&
                attachment.size > 0L &&
                attachment.mimeType.startsWith("image/"),
        )
        val payload = JSONObject(outbox.payloadJson)
        require(payload.optString("request_id") == outbox.requestId)
        val ids = payload.optJSONArray("attachment_ids")
        // The payload must reference exactly this one uploaded attachment.
        require(ids != null && ids.length() == 1 && ids.optString(0) == attachment.serverId)
        val messages = payload.getJSONArray("messages")
        // An empty messages array yields null and fails the check; otherwise its last entry must
        // be this user turn.
        val user = messages.takeIf { it.length() > 0 }?.getJSONObject(messages.length() - 1)
        require(
            user != null &&
                user.optString("role") == "user" &&
                user.optString("content") == userMessage.content,
        )
        check(activeOperations(outbox.accountId, outbox.chatLocalId) == 0) {
            "An earlier chat request is unresolved"
        }
        check(insertMessage(userMessage) != -1L)
        check(insertMessage(assistantMessage) != -1L)
        insertOutbox(outbox)
        insertAttachment(attachment)
    }

}
