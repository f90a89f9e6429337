/*
 * Updates one stored chat row from a ChatEntity and finds the row by accountId and localId. bind
 * fills the nine SET values first and then the two WHERE keys, eleven placeholders in all.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class ChatUpdateAdapter : EntityDeleteOrUpdateAdapter<ChatEntity>() {
    /**
     * If no row matches the WHERE clause, nothing changes. OR ABORT makes a constraint violation
     * fail this statement and roll back its changes.
     */
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `chats` SET `accountId` = ?,`localId` = ?,`serverId` = ?,`title` = ?,`updatedAt` = ?,`pinned` = ?,`historyCursor` = ?,`moderated` = ?,`historyComplete` = ? WHERE `accountId` = ? AND `localId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ChatEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.localId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, _tmpServerId)
        }
        statement.bindText(4, entity.title)
        statement.bindLong(5, entity.updatedAt)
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
        // The keys are bound a second time for the WHERE clause. Because SET binds the same
        // accountId and localId, the row's key never changes.
        statement.bindText(10, entity.accountId)
        statement.bindText(11, entity.localId)
    }
}
