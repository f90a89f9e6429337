/*
 * Inserts one AttachmentEntity into attachments but leaves an existing conflicting row as it is.
 * Its binding matches the abort adapter placeholder for placeholder, so a column change has to be
 * made in both.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AttachmentIgnoreInsertAdapter : EntityInsertAdapter<AttachmentEntity>() {
    /**
     * OR IGNORE skips a conflicting row without error, so re-inserting an attachment that is
     * already stored keeps its existing serverId, url and state.
     */
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `attachments` (`accountId`,`localId`,`messageLocalId`,`serverId`,`localPath`,`mimeType`,`size`,`url`,`thumbUrl`,`state`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AttachmentEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.localId)
        statement.bindText(3, entity.messageLocalId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpServerId)
        }
        val _tmpLocalPath: String? = entity.localPath
        if (_tmpLocalPath == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpLocalPath)
        }
        statement.bindText(6, entity.mimeType)
        // size is a Long bound as an integer; for example, a 2048-byte file stores 2048 in the
        // size column.
        statement.bindLong(7, entity.size)
        val _tmpUrl: String? = entity.url
        if (_tmpUrl == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpUrl)
        }
        val _tmpThumbUrl: String? = entity.thumbUrl
        if (_tmpThumbUrl == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpThumbUrl)
        }
        statement.bindText(10, entity.state)
    }
}
