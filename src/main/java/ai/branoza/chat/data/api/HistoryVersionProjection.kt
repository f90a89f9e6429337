package ai.branoza.chat.data.api

/**
 * reasoning and diagramsJson default to null when not given.
 */
data class HistoryVersionProjection(
    val content: String,
    val failed: Boolean,
    val model: String?,
    val error: String?,
    val reasoning: String? = null,
    val diagramsJson: String? = null
)
