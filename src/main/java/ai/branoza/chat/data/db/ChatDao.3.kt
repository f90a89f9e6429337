package ai.branoza.chat.data.db

import androidx.room.Dao
import androidx.room.Transaction
import java.util.UUID
import org.json.JSONObject

@Dao
abstract class ChatDao {
    /**
     * The checks and inserts share one transaction, so a failed require or check throws and rolls
     * back, leaving no partial rows.
     */
    @Transaction
    open suspend fun enqueuePhotoMessage(
        userMessage: MessageEntity,
        assistantMessage: MessageEntity,
        outbox: OutboxEntity,
        attachment: AttachmentEntity,
        photoUpload: PhotoUploadEntity,
    ) {
        require(userMessage.accountId == outbox.accountId && assistantMessage.accountId == outbox.accountId &&
                attachment.accountId == outbox.accountId && photoUpload.accountId == outbox.accountId)
        require(userMessage.chatLocalId == outbox.chatLocalId && assistantMessage.chatLocalId == outbox.chatLocalId)
        require(userMessage.localId == outbox.userMessageLocalId &&
                assistantMessage.localId == outbox.assistantMessageLocalId &&
                attachment.messageLocalId == userMessage.localId &&
                photoUpload.attachmentLocalId == attachment.localId)
        // Only a fresh entry is accepted: waiting for its photo, never attempted, not scheduled.
        require(outbox.state == "waiting_photo" && outbox.attempts == 0 && outbox.nextAttemptAt == 0L)
        // A photo message may have blank text while its outbox entry still waits for the photo.
        require(userMessage.role == "user" && userMessage.status == "queued" &&
                (userMessage.content.isNotBlank() || outbox.state == "waiting_photo") &&
                !userMessage.moderated &&
                assistantMessage.role == "assistant" && assistantMessage.status == "queued" &&
                !assistantMessage.moderated)
        require(attachment.state == "queued" && attachment.serverId == null && attachment.url == null &&
            attachment.thumbUrl == null)
        // The attachment and the upload must describe the same file.
        require(attachment.localPath == photoUpload.filePath && attachment.mimeType == photoUpload.mimeType &&
            attachment.size == photoUpload.size)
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
        val payload = JSONObject(outbox.payloadJson)
        // The round trip rejects non-canonical request ids; an uppercase UUID parses but prints
        // lowercase, so it fails.
        require(payload.optString("request_id") == outbox.requestId &&
            UUID.fromString(outbox.requestId).toString() == outbox.requestId &&
            !payload.has("attachment_ids") &&
            payload.optString("model").isNotBlank() &&
            payload.getJSONArray("messages").let {
                // The payload's last message must be this user message.
                it.length() > 0 && it.getJSONObject(it.length() - 1).let { message ->
                    message.optString("role") == "user" && message.optString("content") == userMessage.content
                }
            },
        )
        val currentChat = requireNotNull(getChat(outbox.accountId, outbox.chatLocalId))
        // The payload carries chat_id only once the chat has a server id, and it must match that
        // id.
        require(!currentChat.moderated && ((currentChat.serverId == null && !payload.has("chat_id")) ||
                currentChat.serverId != null && payload.optString("chat_id") == currentChat.serverId))
        // Only one unresolved request may exist per chat at a time.
        check(activeOperations(outbox.accountId, outbox.chatLocalId) == 0) {
            "An earlier chat request is unresolved"
        }
        // A -1 row id means the row was not inserted; a failure skips the assistant insert and
        // rolls back.
        check(insertMessage(userMessage) != -1L && insertMessage(assistantMessage) != -1L)
        insertOutbox(outbox)
        insertAttachment(attachment)
        insertPhotoUpload(photoUpload)
    }

    // Returns the number of operations and photo uploads that were marked failed.
    @Transaction
    open suspend fun quarantineInvalidWork(accountId: String): Int {
        if (quarantinePreviouslyAttempted(accountId) > 0) markInterruptedMessages(accountId)
        failInvalidPhotoAttachments(accountId)
        failModeratedHistoryMessages(accountId)
        val failedPhotoOperations = failModeratedHistoryOperations(accountId)
        failInvalidOperationMessages(accountId)
        val failedInvalidOperations = failInvalidOperations(accountId)
        val failedSharedOperations = failSharedOperations(accountId)
        val failedOrphanPhotoUploads = failOrphanPhotoUploads(accountId)
        failMessagesWithoutPhoto(accountId)
        failAttachmentsWithoutUpload(accountId)
        val failedUnrecoverableOperations = failOperationsWithoutPhoto(accountId)
        // Message and attachment failures are not counted in the result.
        return failedPhotoOperations + failedInvalidOperations + failedSharedOperations +
            failedOrphanPhotoUploads + failedUnrecoverableOperations
    }
}
