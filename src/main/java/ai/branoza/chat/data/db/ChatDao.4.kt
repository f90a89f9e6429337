package ai.branoza.chat.data.db

import androidx.room.Dao
import androidx.room.Transaction

@Dao
abstract class ChatDao {
    /**
     * Checks that the stored operation is this queued one, moved to [state] by
     * exactly one claim, and still exclusively owned.
     */
    private suspend fun currentOwnedOperation(
        operation: OutboxEntity,
        state: String,
    ): Boolean {
        // Rejecting Int.MAX_VALUE keeps attempts + 1 below from overflowing into a wrapped count.
        if (operation.state != "queued" || operation.attempts == Int.MAX_VALUE) {
            return false
        }
        val current = getOutbox(operation.accountId, operation.requestId)
            ?: return false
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

    /**
     * Marks one current, unclaimed queued operation as failed.
     */
    @Transaction
    open suspend fun rejectInvalidQueued(entity: OutboxEntity): Boolean {
        // Only rows never claimed (attempts 0) can be rejected here.
        if (entity.state != "queued" || entity.attempts != 0) {
            return false
        }
        val current = getOutbox(entity.accountId, entity.requestId)
            ?: return false
        if (current != entity) {
            return false
        }
        // Read before the transition, while the row is still queued.
        val ownedBySelf = exclusivelyOwned(
            accountId = entity.accountId,
            requestId = entity.requestId,
        ) == 1
        val user = getMessage(entity.accountId, entity.userMessageLocalId)
        val assistant = getMessage(
            entity.accountId,
            entity.assistantMessageLocalId,
        )
        // The expected state turns this into a no-op if another claim moved the row first, and
        // then nothing is marked.
        val failed = transitionOutbox(
            accountId = entity.accountId,
            requestId = entity.requestId,
            expectedState = "queued",
            state = "failed",
        )
        if (failed != 1) {
            return false
        }
        // Messages are marked only when this operation alone owns them and they belong to its chat
        // with the expected role.
        if (
            ownedBySelf &&
            user?.chatLocalId == entity.chatLocalId &&
            user.role == "user"
        ) {
            markInvalidAssistant(entity.accountId, user.localId)
        }
        if (
            ownedBySelf &&
            assistant?.chatLocalId == entity.chatLocalId &&
            assistant.role == "assistant"
        ) {
            markInvalidAssistant(entity.accountId, assistant.localId)
        }
        return true
    }

    /** Completes the assistant response before releasing the queue item. */
    @Transaction
    open suspend fun finishOperation(
        entity: OutboxEntity,
        message: MessageEntity,
        state: String,
    ) {
        require(state == "succeeded" || state == "failed")
        require(
            entity.accountId == message.accountId &&
                entity.assistantMessageLocalId == message.localId,
        )
        check(currentOwnedOperation(entity, "submitting"))
        val current = getMessage(entity.accountId, message.localId)
        // A missing or moderated assistant message is left untouched, but the queue item is still
        // released.
        if (current != null && !current.moderated) {
            check(
                current.chatLocalId == entity.chatLocalId &&
                    current.role == "assistant",
            )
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
        val queue = transitionOutbox(
            accountId = entity.accountId,
            requestId = entity.requestId,
            expectedState = "submitting",
            state = state,
        )
        // A failed check throws, and the transaction also rolls back the message update.
        check(queue == 1)
    }
}
