/*
 * Rewrites every column of one stored message from a MessageEntity and finds the row by accountId
 * and localId. bind fills the fourteen SET placeholders in column order, then the two WHERE keys,
 * sixteen in all.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class MessageUpdateAdapter : EntityDeleteOrUpdateAdapter<MessageEntity>() {
    /**
     * An entity whose keys match no row changes nothing and raises no error. OR ABORT applies only
     * to a constraint violation, which fails and rolls back this statement.
     */
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `messages` SET `accountId` = ?,`localId` = ?,`chatLocalId` = ?,`serverId` = ?,`role` = ?,`content` = ?,`createdAt` = ?,`status` = ?,`model` = ?,`error` = ?,`moderated` = ?,`rating` = ?,`reasoning` = ?,`diagramsJson` = ? WHERE `accountId` = ? AND `localId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.localId)
        statement.bindText(3, entity.chatLocalId)
        // Nullable properties such as serverId, model, error, rating and reasoning bind NULL when
        // they are null, so an update can clear a value that was stored before.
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
        statement.bindText(14, entity.diagramsJson)
        // Positions 15 and 16 repeat the keys for the WHERE clause. For example, an entity with
        // accountId a and localId m updates only the row keyed a, m.
        statement.bindText(15, entity.accountId)
        statement.bindText(16, entity.localId)
    }
}
