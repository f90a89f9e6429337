/*
 * Inserts one MessageEntity into the messages table and skips it when it conflicts with an
 * existing row. bind copies fourteen properties onto the placeholders in the column order that
 * createQuery lists, so the two must change together.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MessageIgnoreInsertAdapter : EntityInsertAdapter<MessageEntity>() {
    /**
     * OR IGNORE leaves a conflicting stored message untouched and reports no error, so its stored
     * content and status are not overwritten by this insert.
     */
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `messages` (`accountId`,`localId`,`chatLocalId`,`serverId`,`role`,`content`,`createdAt`,`status`,`model`,`error`,`moderated`,`rating`,`reasoning`,`diagramsJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.localId)
        statement.bindText(3, entity.chatLocalId)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpServerId)
        }
        statement.bindText(5, entity.role)
        statement.bindText(6, entity.content)
        statement.bindLong(7, entity.createdAt)
        statement.bindText(8, entity.status)
        val _tmpModel: String? = entity.model
        if (_tmpModel == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _tmpModel)
        }
        val _tmpError: String? = entity.error
        if (_tmpError == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpError)
        }
        // moderated is stored as an integer flag: 1 for true and 0 for false.
        val _tmp: Int = if (entity.moderated) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpRating: String? = entity.rating
        if (_tmpRating == null) {
            statement.bindNull(12)
        } else {
            statement.bindText(12, _tmpRating)
        }
        val _tmpReasoning: String? = entity.reasoning
        if (_tmpReasoning == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpReasoning)
        }
        // diagramsJson is bound without a null check, unlike rating and reasoning, so this column
        // always receives text.
        statement.bindText(14, entity.diagramsJson)
    }
}
