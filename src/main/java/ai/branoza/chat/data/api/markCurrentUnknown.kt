package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity

/**
 * Always returns true, so a non-null withCurrent result shows this ran under the current session.
 */
internal suspend fun ChatSender.markCurrentUnknown(
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
): Boolean {
    dao.markOperationUnknown(operation, reducer.content)
    return true
}
