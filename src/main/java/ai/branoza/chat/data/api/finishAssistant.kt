package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity
import kotlin.jvm.internal.Ref

internal suspend fun ChatSender.finishAssistant(
    operation: OutboxEntity,
    terminal: StreamOutcome.Terminal,
    reducer: ChatStreamReducer,
    assistant: MessageEntity,
    state: String,
    committed: Ref.BooleanRef,
) {
    // The terminal row takes content, reasoning and error from the reducer and the server id from
    // the terminal.
    val assistantRow = assistant.copy(
        serverId = terminal.assistantMessageId,
        content = reducer.content,
        state = state,
        errorMessage = reducer.errorMessage,
        reasoning = reducer.reasoning,
    )
    dao.finishOperation(operation, assistantRow, state)
    // Set only after finishOperation returns. If the write throws, this stays false, so the caller
    // can tell the terminal was not stored.
    committed.element = true
}
