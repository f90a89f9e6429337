package ai.branoza.chat.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Per-account UI state: the last opened chat and the model/reasoning choices.
 */
@Entity(tableName = "account_preferences")
data class AccountPreferencesEntity(
    @PrimaryKey val accountId: String,
    val lastChatLocalId: String? = null,
    val selectedModelId: String? = null,
    val reasoningLevel: String? = null,
)
