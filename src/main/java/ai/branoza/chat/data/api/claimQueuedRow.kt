package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity

/**
 * Passes the request id and payload to the DAO. The Int result is handed to claim.acquire.
 */
internal suspend fun ChatSender.claimQueuedRow(
    accountId: String,
    operation: OutboxEntity,
): Int = dao.claimQueued(accountId, operation.requestId, operation.payloadJson)
