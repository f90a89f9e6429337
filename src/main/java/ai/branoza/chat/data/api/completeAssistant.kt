package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Returns false when the assistant row is missing. */
internal suspend fun ChatSender.completeAssistant(
    accountId: String,
    operation: OutboxEntity,
    terminal: StreamOutcome.Terminal,
    reducer: ChatStreamReducer,
    committed: Ref.BooleanRef,
): Boolean {
    // A missing assistant row means nothing is written and committed stays false.
    val assistant = dao.getMessage(accountId, operation.assistantMessageLocalId) ?: return false
    // Any terminal not flagged failed is stored as succeeded.
    val terminalState =
        if (terminal.failed) "failed" else "succeeded"
    // NonCancellable so the terminal write completes even while this caller is being cancelled.
    withContext(NonCancellable) { finishAssistant(operation, terminal, reducer, assistant, terminalState, committed) }
    return true
}
