/*
 * Stream state: finished with a message id and failure flag, running, or unknown.
 */
package ai.branoza.chat.data.api

sealed interface StreamOutcome {
    data class Terminal(val assistantMessageId: String, val failed: Boolean) : StreamOutcome
    data object InProgress : StreamOutcome
    data object Unknown : StreamOutcome
}
