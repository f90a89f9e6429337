/*
 * Models each incoming frame kind as a closed set: loading and ready states, transcript updates
 * with a revision, final text with raw text, and errors.
 */
package ai.branoza.chat.data.api

sealed interface VoiceMessage {
    data object Loading : VoiceMessage
    data class Ready(
        val maxDurationSeconds: Int,
        val finalTimeoutSeconds: Double,
    ) : VoiceMessage
    data class Transcript(
        val committed: String,
        val partial: String,
        val revision: Int,
    ) : VoiceMessage
    data class Complete(val text: String, val rawText: String) : VoiceMessage
    data class Error(val code: String, val message: String) : VoiceMessage
}
