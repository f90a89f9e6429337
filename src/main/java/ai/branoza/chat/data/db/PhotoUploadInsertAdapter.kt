/*
 * Inserts one PhotoUploadEntity into photo_uploads and fails on any constraint conflict. bind
 * fills fifteen placeholders in createQuery's column order, and sessionId is the only nullable
 * column.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PhotoUploadInsertAdapter : EntityInsertAdapter<PhotoUploadEntity>() {
    /**
     * Backquoting lets the column named offset, which is an SQL keyword, be used as an identifier.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `photo_uploads` (`accountId`,`clientUploadId`,`attachmentLocalId`,`filePath`,`sha256`,`size`,`mimeType`,`sessionId`,`offset`,`createdAt`,`state`,`retryAttempts`,`retryHighWaterOffset`,`retryPaused`,`retryNotBefore`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: PhotoUploadEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.clientUploadId)
        statement.bindText(3, entity.attachmentLocalId)
        statement.bindText(4, entity.filePath)
        statement.bindText(5, entity.sha256)
        statement.bindLong(6, entity.size)
        statement.bindText(7, entity.mimeType)
        // sessionId binds NULL when the entity has none.
        val _tmpSessionId: String? = entity.sessionId
        if (_tmpSessionId == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpSessionId)
        }
        statement.bindLong(9, entity.offset)
        statement.bindLong(10, entity.createdAt)
        statement.bindText(11, entity.state)
        statement.bindLong(12, entity.retryAttempts.toLong())
        statement.bindLong(13, entity.retryHighWaterOffset)
        // retryPaused is stored as an integer flag, 1 when paused and 0 otherwise, while
        // retryAttempts is widened from Int to Long.
        val _tmp: Int = if (entity.retryPaused) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindLong(15, entity.retryNotBefore)
    }
}
