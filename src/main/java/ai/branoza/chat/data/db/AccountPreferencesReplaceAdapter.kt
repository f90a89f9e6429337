/*
 * Writes an AccountPreferencesEntity into account_preferences and overwrites any row it conflicts
 * with. It binds the same four columns in the same order as the ignore adapter, and differs only
 * in the conflict clause of its SQL.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class AccountPreferencesReplaceAdapter :
    EntityInsertAdapter<AccountPreferencesEntity>() {
    /**
     * OR REPLACE deletes the conflicting row before inserting, so every column, null ones
     * included, takes the entity's values rather than merging with the old row.
     */
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `account_preferences` (`accountId`,`lastChatLocalId`,`selectedModelId`,`reasoningLevel`) VALUES (?,?,?,?)"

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
