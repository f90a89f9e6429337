package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity

/** A stopped send keeps its partial reply; otherwise the operation is marked unknown. */
internal suspend fun ChatSender.finishSend(
    accountId: String,
    generation: Long,
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
) {
    // Checked first, so a stopped send keeps its partial reply whatever the session state.
    if (stopRequested(operation.requestId)) { dao.finishStoppedOperation(operation, reducer.content, reducer.reasoning); return }
    val visible = commitGate.withCurrent(accountId, generation) { markCurrentUnknown(operation, reducer) }
    // The session changed, so the operation is still marked unknown but no content is written.
    if (visible != true) dao.markOperationUnknown(operation, null)
}
