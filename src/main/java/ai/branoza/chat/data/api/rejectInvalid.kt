package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity

/**
 * Returns the DAO's Boolean unchanged.
 */
internal suspend fun ChatSender.rejectInvalid(operation: OutboxEntity): Boolean =
    dao.rejectInvalidQueued(operation)
