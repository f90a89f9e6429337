package ai.branoza.chat.data.db

import androidx.room.Dao

@Dao
abstract class ChatDao {
    // The upload may only go ahead while its outbox operation, chat, messages and attachment
    // still belong together and nothing in the chat has been moderated.
    private suspend fun validPhotoOwner(op: OutboxEntity, upload: PhotoUploadEntity): Boolean {
        if (op.accountId != upload.accountId || op.state != "waiting_photo" || op.attempts != 0) return false
        if (exclusivelyOwned(op.accountId, op.requestId) != 1) return false
        val chat = getChat(op.accountId, op.chatLocalId) ?: return false
        val user = getMessage(op.accountId, op.userMessageLocalId) ?: return false
        val assistant = getMessage(op.accountId, op.assistantMessageLocalId) ?: return false
        val attachment = getAttachment(upload.accountId, upload.attachmentLocalId) ?: return false
        if (chat.moderated || user.moderated || assistant.moderated) return false
        if (user.chatLocalId != chat.localId || assistant.chatLocalId != chat.localId ||
            user.role != "user" || assistant.role != "assistant" ||
            attachment.messageLocalId != user.localId || attachment.state != "queued"
        ) return false
        // Any moderated message in the chat blocks the upload, not only these two.
        return moderatedMessages(op.accountId, op.chatLocalId) == 0
    }

    private suspend fun retryablePhoto(
        accountId: String,
        clientUploadId: String,
    ): PhotoUploadEntity? {
        val upload = getPhotoUpload(accountId, clientUploadId) ?: return null
        if (upload.state !in setOf("queued", "creating", "uploading")) return null
        val op = waitingForPhoto(accountId, clientUploadId) ?: return null
        return upload.takeIf { validPhotoOwner(op, it) }
    }

    // Counts the attempt and moves the earliest next retry forward before the upload starts.
    open suspend fun reservePhotoAttempt(
        accountId: String,
        clientUploadId: String,
        now: Long = System.currentTimeMillis(),
    ): PhotoUploadEntity? {
        val upload = retryablePhoto(accountId, clientUploadId) ?: return null
        // Too early: returns null and leaves the row untouched.
        if (upload.retryNotBefore > now) return null
        // Caps the stored count at 3 so the backoff stops growing; for example, a stored count of
        // 5 is written as 3.
        val attempts = minOf(upload.retryAttempts, 2) + 1
        val notBefore = now + photoRetryDelay(attempts)
        check(
            updatePhotoRetry(
                accountId, clientUploadId, attempts, false, upload.retryHighWaterOffset, notBefore,
            ) == 1,
        )
        // Mirrors the values just written, so no re-read is needed.
        return upload.copy(retryAttempts = attempts, retryPaused = false, retryNotBefore = notBefore)
    }

    open suspend fun deferPhotoAttempt(accountId: String, clientUploadId: String, now: Long, minDelay: Long) {
        val upload = retryablePhoto(accountId, clientUploadId) ?: return
        // The next try is never moved earlier, and waits at least minDelay and at least the
        // current backoff.
        val notBefore = maxOf(
            upload.retryNotBefore,
            now + maxOf(photoRetryDelay(upload.retryAttempts), minDelay),
        )
        check(
            updatePhotoRetry(
                accountId, clientUploadId, upload.retryAttempts, true,
                upload.retryHighWaterOffset, notBefore,
            ) == 1,
        )
    }

    open suspend fun requeueRefusedPhotoCreate(entity: PhotoUploadEntity): Boolean {
        // Only a create that never got a session or sent any bytes, and is not paused, can go back
        // to queued.
        if (entity.state != "creating" || entity.sessionId != null || entity.offset != 0L ||
            entity.retryPaused
        ) return false
        val current = retryablePhoto(entity.accountId, entity.clientUploadId)
        // Requeues only when the stored row still equals the caller's snapshot, so a row changed
        // meanwhile returns false instead of being overwritten.
        return current == entity && updatePhotoProgress(
            entity.accountId, entity.clientUploadId, "creating", null, 0, "queued",
        ) == 1
    }
}
