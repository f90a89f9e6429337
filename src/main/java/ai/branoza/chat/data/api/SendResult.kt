package ai.branoza.chat.data.api

/** Non-throwing send outcome. [Finished.failed] tells whether the finished send failed. */
sealed interface SendResult {
    data object Stopped : SendResult
    data object Empty : SendResult
    data object SessionChanged : SendResult
    data object Unknown : SendResult
    /**
     * Only this outcome reports whether the send failed; the others carry no data.
     */
    data class Finished(val failed: Boolean) : SendResult
}
