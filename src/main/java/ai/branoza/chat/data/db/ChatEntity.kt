package ai.branoza.chat.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * A conversation in the device cache.
 *
 * `historyCursor` is the local sync cursor from which older-page pagination
 * resumes. `moderated` mirrors the server field of the same name.
 * `historyComplete` records that the whole transcript is already resident.
 */
@Entity(
    tableName = "chats",
    primaryKeys = ["accountId", "localId"],
    indices = [Index(value = ["accountId", "serverId"], unique = true), Index("accountId", "updatedAt")],
)
data class ChatEntity(
    // Partitions the cache by account.
    val accountId: String,
    val localId: String,
    val serverId: String?,
    val title: String,
    val updatedAt: Long,
    val pinned: Boolean = false,
    val historyCursor: String? = null,
    val moderated: Boolean = false,
    val historyComplete: Boolean = false,
)
