/*
 * Passes the chosen reasoning level for one account to the coordinator, without catching errors.
 */
package ai.branoza.chat.ui

private class SetReasoningLevelTask(
    private val coordinator: UiChatCoordinator,
    private val accountId: String,
    private val level: String,
) {
    suspend fun run() {
        coordinator.setReasoningLevel(accountId, level)
    }
}
