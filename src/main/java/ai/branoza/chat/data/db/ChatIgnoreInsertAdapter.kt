/*
 * Inserts one ChatEntity into the chats table unless it conflicts with an existing row, which is
 * then kept unchanged. bind fills the nine placeholders in column order from the entity.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ChatIgnoreInsertAdapter : EntityInsertAdapter<ChatEntity>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `chats` (`accountId`,`localId`,`serverId`,`title`,`updatedAt`,`pinned`,`historyCursor`,`moderated`,`historyComplete`) VALUES (?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.localId)
        // serverId and historyCursor may be null, and each gets an explicit NULL in that case.
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, _tmpServerId)
        }
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.updatedAt)
        // SQLite has no boolean type, so pinned, moderated and historyComplete are stored as
        // integers: true becomes 1 and false becomes 0.
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmpHistoryCursor: String? = entity.historyCursor
        if (_tmpHistoryCursor == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpHistoryCursor)
        }
        val _tmp_1: Int = if (entity.moderated) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.historyComplete) 1 else 0
        statement.bindLong(9, _tmp_2.toLong())
    }
}
