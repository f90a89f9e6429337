package ai.branoza.chat.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * A message. `status` is stored as the domain enum *name*.
 *
 * `model` is the id of the model that produced an assistant message.
 *
 * `error` is an assistant message's failure reason.
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["accountId", "localId"],
    foreignKeys = [ForeignKey(entity = ChatEntity::class, parentColumns = ["accountId", "localId"], childColumns = ["accountId", "chatLocalId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index(value = ["accountId", "serverId"], unique = true), Index("accountId", "chatLocalId", "createdAt")],
)
data class MessageEntity(
    val accountId: String,
    val localId: String,
    val chatLocalId: String,
    val serverId: String?,
    val role: String,
    val content: String,
    val createdAt: Long,
    val status: String,
    val model: String? = null, // model id
    val error: String? = null, // failure reason
    // Mirrors the server field of the same name.
    val moderated: Boolean = false,
    val rating: String? = null,
    // Provider reasoning content.
    val reasoning: String? = null,
    // JSON array of the message's diagrams; empty means no diagrams.
    val diagramsJson: String = "",
)
