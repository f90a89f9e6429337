package ai.branoza.chat.data.db

import androidx.room.Entity
import androidx.room.Index

/** One queued generation request. */
@Entity(
    tableName = "outbox",
    primaryKeys = ["accountId", "requestId"],
    indices = [Index("accountId", "state", "createdAt")],
)
/**
 * Keyed by account plus requestId, so one requestId may recur across accounts; indexed for
 * the per-account queue scan by state and age.
 */
data class OutboxEntity(
    val accountId: String,
    val requestId: String,
    val chatLocalId: String,
    val userMessageLocalId: String,
    val assistantMessageLocalId: String,
    val payloadJson: String,
    val state: String = OutboxState.QUEUED,
    val createdAt: Long,
    val attempts: Int = 0,
    val nextAttemptAt: Long = 0,
)
