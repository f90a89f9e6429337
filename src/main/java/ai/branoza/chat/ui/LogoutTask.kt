/*
 * Wraps the coordinator's suspending logout call in a task object that can be launched on its own.
 */
package ai.branoza.chat.ui

private class LogoutTask(private val coordinator: UiChatCoordinator) {
    suspend fun run() {
        coordinator.logout()
    }
}
