package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity

/**
 * Returns the DAO result unchanged. commitWrite treats false as an error.
 */
internal suspend fun ChatSender.updateStreamOperation(
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
): Boolean = dao.updateOperationStream(operation, reducer.content, reducer.reasoning)
