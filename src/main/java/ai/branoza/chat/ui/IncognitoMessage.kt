/*
 * Chat message record; status defaults to "succeeded", and reasoning and error default to null.
 */
package ai.branoza.chat.ui

data class IncognitoMessage(
    val id: String,
    val role: String,
    val content: String,
    val reasoning: String? = null,
    val status: String = "succeeded",
    val error: String? = null,
)
