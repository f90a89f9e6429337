package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity
import java.io.IOException

/** Writes the stream progress only while the session is still current; a changed session fails the write. */
internal suspend fun ChatSender.commitWrite(
    accountId: String,
    generation: Long,
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
) {
    // A null from withCurrent means the session is no longer current. The write is then reported
    // as an IOException.
    val written = commitGate.withCurrent(accountId, generation) { updateStreamOperation(operation, reducer) }
        ?: throw IOException("Session changed")
    // Throws IllegalStateException when the DAO reports the stream row was not updated.
    check(written)
}
