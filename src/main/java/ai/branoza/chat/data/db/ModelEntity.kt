package ai.branoza.chat.data.db

import androidx.room.Entity

/** A cached model entry for one account. */
@Entity(tableName = "models", primaryKeys = ["accountId", "id"])
data class ModelEntity(
    val accountId: String,
    val id: String,
    val displayName: String,
    val available: Boolean,
    val modelType: String,
    val priceInput: Double?,
    val priceOutput: Double?,
    val displayRank: Int,
    val cachedAt: Long,
    /** Slug for the model icon, when one is known. */
    val displayIcon: String? = null,
    /** The provider the model belongs to. */
    val company: String? = null,
    /** The model's reasoning options; empty when none. */
    val reasoningLevels: String = "",
    /** The access tier the model requires. */
    val requiredTier: String? = null,
)
