/*
 * Describes one selectable model: identity, display data, optional prices and limits, reasoning
 * levels, and flags that default to available, not auto and not archived.
 */
package ai.branoza.chat.ui

data class ModelOption(
    val id: String,
    val displayName: String,
    val company: String?,
    val iconKey: String?,
    val priceInput: Double?,
    val priceOutput: Double?,
    val reasoningLevels: List<String>,
    val isAuto: Boolean = false,
    val available: Boolean = true,
    val requiredTier: String? = null,
    val contextWindow: Int? = null,
    val maxOutput: Int? = null,
    val archived: Boolean = false,
)
