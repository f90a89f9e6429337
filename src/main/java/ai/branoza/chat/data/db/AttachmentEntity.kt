/*
 * Room row for a file attached to a chat message; the composite key lets the same localId appear
 * under different accounts.
 */
package ai.branoza.chat.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Deleting the parent message, matched on accountId and messageLocalId, cascades to its
 * attachments, and the index covers that lookup.
 */
@Entity(
    tableName = "attachments",
    primaryKeys = ["accountId", "localId"],
    foreignKeys = [ForeignKey(entity = MessageEntity::class, parentColumns = ["accountId", "localId"], childColumns = ["accountId", "messageLocalId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("accountId", "messageLocalId")]
)
data class AttachmentEntity(
    val accountId: String,
    val localId: String,
    val messageLocalId: String,
    val serverId: String? = null,
    val localPath: String? = null,
    val mimeType: String,
    val size: Long,
    val url: String? = null,
    val thumbUrl: String? = null,
    val state: String,
)
