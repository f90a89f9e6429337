/*
 * Room table row describing one photo upload per account, with the file's path, hash, size,
 * session id, byte offset and retry fields.
 */
package ai.branoza.chat.data.db

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key lets different accounts reuse a clientUploadId, and the index serves lookups
 * by account and state.
 */
@Entity(
    tableName = "photo_uploads",
    primaryKeys = ["accountId", "clientUploadId"],
    indices = [Index("accountId", "state")],
)
data class PhotoUploadEntity(
    val accountId: String,
    val clientUploadId: String,
    val attachmentLocalId: String,
    val filePath: String,
    val sha256: String,
    val size: Long,
    val mimeType: String,
    val sessionId: String? = null,
    val offset: Long = 0,
    val createdAt: Long,
    val state: String,
    val retryAttempts: Int = 0,
    val retryHighWaterOffset: Long = 0,
    val retryPaused: Boolean = false,
    val retryNotBefore: Long = 0,
)
