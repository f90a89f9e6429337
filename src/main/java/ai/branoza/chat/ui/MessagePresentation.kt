package ai.branoza.chat.ui

/**
 * Either field may be null, for example no body for blank settled content.
 */
internal data class MessagePresentation(
    val body: String?,
    val status: String?,
)
