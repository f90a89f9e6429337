/*
 * Stores one ModelEntity in the models table and replaces any existing row it conflicts with. bind
 * maps thirteen properties onto the placeholders in the order that createQuery lists, turning
 * booleans and Int fields into integers and binding prices as floating point.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ModelReplaceInsertAdapter : EntityInsertAdapter<ModelEntity>() {
    /**
     * OR REPLACE deletes the conflicting row and inserts the new one, so refreshing a model
     * overwrites all of its stored columns, cachedAt included.
     */
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `models` (`accountId`,`id`,`displayName`,`available`,`modelType`,`priceInput`,`priceOutput`,`displayRank`,`cachedAt`,`displayIcon`,`company`,`reasoningLevels`,`requiredTier`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModelEntity) {
        statement.bindText(1, entity.accountId)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.displayName)
        // available is stored as 1 for true and 0 for false.
        val _tmp: Int = if (entity.available) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindText(5, entity.modelType)
        // Prices are nullable Doubles bound as REAL, or as NULL when absent, so a missing price
        // stays distinct from a price of 0.0.
        val _tmpPriceInput: Double? = entity.priceInput
        if (_tmpPriceInput == null) {
            statement.bindNull(6)
        } else {
            statement.bindDouble(6, _tmpPriceInput)
        }
        val _tmpPriceOutput: Double? = entity.priceOutput
        if (_tmpPriceOutput == null) {
            statement.bindNull(7)
        } else {
            statement.bindDouble(7, _tmpPriceOutput)
        }
        // displayRank is an Int widened to Long for binding, so a rank of 3 stores 3.
        statement.bindLong(8, entity.displayRank.toLong())
        statement.bindLong(9, entity.cachedAt)
        val _tmpDisplayIcon: String? = entity.displayIcon
        if (_tmpDisplayIcon == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpDisplayIcon)
        }
        val _tmpCompany: String? = entity.company
        if (_tmpCompany == null) {
            statement.bindNull(11)
        } else {
            statement.bindText(11, _tmpCompany)
        }
        statement.bindText(12, entity.reasoningLevels)
        val _tmpRequiredTier: String? = entity.requiredTier
        if (_tmpRequiredTier == null) {
            statement.bindNull(13)
        } else {
            statement.bindText(13, _tmpRequiredTier)
        }
    }
}
