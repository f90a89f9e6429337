package ai.branoza.chat.data.db

import androidx.room.Dao
import androidx.room.Transaction
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// ---------- outbox + photo uploads -------------------------------------------

@Dao
abstract class ChatDao {

    /**
     * Returns false without writing anything if any precondition fails. A failed check() throws
     * and rolls back the whole transaction.
     */
    @Transaction
    open suspend fun completePhotoUpload(entity: PhotoUploadEntity, serverId: String, url: String, thumbUrl: String): Boolean {
        if (entity.retryPaused) return false
        // Compares the caller's snapshot with the stored row, so a row that changed since it was
        // read is rejected.
        if (getPhotoUpload(entity.accountId, entity.clientUploadId) != entity) return false
        if (entity.state != "uploading") return false
        val operation = waitingForPhoto(entity.accountId, entity.clientUploadId) ?: return false
        if (!validPhotoOwner(operation, entity)) return false
        val attachment = getAttachment(entity.accountId, entity.attachmentLocalId) ?: return false
        val user = getMessage(entity.accountId, operation.userMessageLocalId) ?: return false
        val chat = getChat(entity.accountId, operation.chatLocalId) ?: return false
        if (chat.moderated || user.moderated ||
            user.chatLocalId != chat.localId ||
            attachment.messageLocalId != user.localId ||
            attachment.state != "queued" ||
            attachment.serverId != null
        ) return false
        // Accepts only the canonical lowercase form, because UUID.toString() lowercases. An
        // uppercase id therefore throws here, before any write.
        require(UUID.fromString(serverId).toString() == serverId)
        val json = JSONObject(operation.payloadJson)
        val messages = json.getJSONArray("messages")
        // A payload that already has attachment_ids is treated as already frozen.
        if (json.optString("request_id") != operation.requestId ||
            json.has("attachment_ids") ||
            messages.length() == 0
        ) return false
        // The server id is bound only when the last message is this user's text.
        val source = messages.getJSONObject(messages.length() - 1)
        if (source.optString("role") != "user" || source.optString("content") != user.content) return false
        json.put("attachment_ids", JSONArray().put(serverId))
        val serverUpdated = finishPhotoAttachment(entity.accountId, attachment.localId, serverId, url, thumbUrl)
        check(serverUpdated == 1)
        // Passes size as the offset, which records the upload as fully sent.
        val progressUpdated = updatePhotoProgress(
            entity.accountId,
            entity.clientUploadId,
            entity.state,
            entity.sessionId,
            entity.size,
            "complete",
        )
        check(progressUpdated == 1)
        val payloadUpdated = freezePhotoPayload(entity.accountId, operation.requestId, operation.payloadJson, json.toString())
        check(payloadUpdated == 1)
        return true
    }

    @Transaction
    open suspend fun failPhotoUpload(entity: PhotoUploadEntity, reason: String): Boolean {
        if (entity.retryPaused) return false
        if (getPhotoUpload(entity.accountId, entity.clientUploadId) != entity) return false
        if (entity.state !in setOf("queued", "creating", "uploading")) return false
        val operation = waitingForPhoto(entity.accountId, entity.clientUploadId) ?: return false
        if (!validPhotoOwner(operation, entity)) return false
        val attachment = getAttachment(entity.accountId, entity.attachmentLocalId) ?: return false
        if (attachment.messageLocalId != operation.userMessageLocalId ||
            attachment.state != "queued"
        ) return false
        val canceled = failWaitingPhoto(entity.accountId, operation.requestId)
        check(canceled == 1)
        val failedAttachment = failPhotoAttachment(entity.accountId, attachment.localId)
        check(failedAttachment == 1)
        // Keeps the offset reached instead of the full size.
        val progressUpdated = updatePhotoProgress(
            entity.accountId,
            entity.clientUploadId,
            entity.state,
            entity.sessionId,
            entity.offset,
            "failed",
        )
        check(progressUpdated == 1)
        // The row counts from these two calls are not checked.
        failPhotoMessage(entity.accountId, operation.userMessageLocalId, reason)
        failPhotoMessage(entity.accountId, operation.assistantMessageLocalId, reason)
        return true
    }

}
