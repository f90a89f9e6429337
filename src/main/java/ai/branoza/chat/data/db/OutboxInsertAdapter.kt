/*
 * Inserts one OutboxEntity into the outbox table. Every column is non-null, so bind writes each of
 * the ten values directly in createQuery's column order and widens attempts from Int to Long.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OutboxInsertAdapter : EntityInsertAdapter<OutboxEntity>() {
    /**
     * OR ABORT makes a conflicting row fail with an error instead of being skipped or replaced.
     */
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `outbox` (`accountId`,`requestId`,`chatLocalId`,`userMessageLocalId`,`assistantMessageLocalId`,`payloadJson`,`state`,`createdAt`,`attempts`,`nextAttemptAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: OutboxEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.requestId)
        statement.bindText(3, entity.chatLocalId)
        statement.bindText(4, entity.userMessageLocalId)
        statement.bindText(5, entity.assistantMessageLocalId)
        statement.bindText(6, entity.payloadJson)
        statement.bindText(7, entity.state)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.attempts.toLong())
        statement.bindLong(10, entity.nextAttemptAt)
    }
}
