/*
 * Writes an AccountPreferencesEntity into the account_preferences table with an insert that leaves
 * any existing conflicting row untouched. Room's EntityInsertAdapter calls createQuery for the
 * SQL, then calls bind to fill its four placeholders from one entity.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AccountPreferencesIgnoreAdapter :
    EntityInsertAdapter<AccountPreferencesEntity>() {
    /**
     * OR IGNORE makes a constraint conflict skip this row silently instead of raising an error, so
     * the stored preferences are kept as they were.
     */
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `account_preferences` (`accountId`,`lastChatLocalId`,`selectedModelId`,`reasoningLevel`) VALUES (?,?,?,?)"

    protected override fun bind(
        statement: SQLiteStatement,
        entity: AccountPreferencesEntity,
    ) {
        statement.bindText(1, entity.accountId)
        val _tmpLastChatLocalId: String? = entity.lastChatLocalId
        if (_tmpLastChatLocalId == null) {
            statement.bindNull(2)
        } else {
            statement.bindText(2, _tmpLastChatLocalId)
        }
        val _tmpSelectedModelId: String? = entity.selectedModelId
        if (_tmpSelectedModelId == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, _tmpSelectedModelId)
        }
        val _tmpReasoningLevel: String? = entity.reasoningLevel
        if (_tmpReasoningLevel == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpReasoningLevel)
        }
    }
}
