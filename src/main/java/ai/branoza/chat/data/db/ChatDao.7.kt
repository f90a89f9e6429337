package ai.branoza.chat.data.db

import androidx.room.Dao
import androidx.room.Transaction
import java.util.UUID

@Dao
abstract class ChatDao {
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

        val operation = waitingForPhoto(upload.accountId, upload.clientUploadId) ?: return false
        if (!validPhotoOwner(operation, upload)) return false
        // The update may differ from the upload only in session, offset and state. Any other
        // change throws before anything is written.
        require(update == upload.copy(
            sessionId = update.sessionId,
            offset = update.offset,
            state = update.state,
        ))
        // Negative progress is invalid even when it arrives in `queued` with an unchanged value.
        require(update.offset in 0..update.size)
        // Allowed moves are queued to creating, creating to uploading, and uploading to uploading.
        // Any other or unknown state is rejected.
        val ascends = when (upload.state) {
            // A queued upload may only move to creating, without a session, at offset 0.
            "queued" -> update.state == "creating" && update.sessionId == null && update.offset == 0L
            // An uploading photo must keep its session.
            "uploading" -> update.state == "uploading" && update.sessionId == upload.sessionId
            // Creating may only move to uploading once a session exists.
            "creating" -> update.state == "uploading" && update.sessionId != null
            else -> false
        }
        require(ascends)
        // The old state is passed with the new values. A count other than one returns false and
        // leaves the retry fields untouched.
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
        // The retry write is skipped when confirmed progress leaves those fields unchanged. Paused
        // is written as false.
        if (advanced != update) {
            val clearedRetry = updatePhotoRetry(
                upload.accountId,
                upload.clientUploadId,
                advanced.retryAttempts,
                false,
                advanced.retryHighWaterOffset,
                advanced.retryNotBefore,
            )
            // Throwing here rolls back the progress write made earlier in this transaction.
            check(clearedRetry == 1)
        }
        return true
    }

    /** Adopts a different session for an uploading photo. */
    @Transaction
    open suspend fun adoptPhotoReceipt(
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
        val retryable = retryablePhoto(upload.accountId, upload.clientUploadId)
        if (retryable != upload) return false
        // The round trip requires the canonical lowercase form, so an uppercase UUID fails the
        // check and a malformed one throws.
        require(UUID.fromString(sessionId).toString() == sessionId && offset in 0..upload.size)
        return updatePhotoProgress(
            upload.accountId,
            upload.clientUploadId,
            upload.state,
            sessionId,
            offset,
            upload.state,
        ) == 1
    }

}
