package ai.branoza.chat.ui

class UiChatCoordinator(
    private val uiAssistantCoordinator: UiAssistantCoordinator,
    private val uiModelCoordinator: UiModelCoordinator,
    private val uiMessageTurnCoordinator: UiMessageTurnCoordinator,
    private val resources: UiChatResources,
) {
    // Outcome of a regenerate request.
    sealed interface RegenerateResult {
        /**
         * Data objects are singletons, so callers can compare by equality or match exhaustively in
         * a `when`.
         */
        data object Success : RegenerateResult

        /**
         * The only outcome that carries a message; the other regenerate results have no payload.
         */
        data class Rejected(val message: String) : RegenerateResult

        data object Ambiguous : RegenerateResult

        data object SessionChanged : RegenerateResult
    }

    // Outcome of a stop request.
    enum class StopResult {
        NOT_ACTIVE,
        STOPPED_BEFORE_SEND,
        STOP_REQUESTED,
    }
}
