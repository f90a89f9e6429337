package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity

/**
 * Returns true whenever acquire returns without throwing.
 */
internal suspend fun ChatSender.acquireQueued(
    claim: DurableSendClaim,
    accountId: String,
    operation: OutboxEntity,
): Boolean {
    claim.acquire { claimQueuedRow(accountId, operation) }
    return true
}
