/*
 * Refreshes an account's chat workspace in fixed order: server chats, models, recovery, then the
 * selected chat's full history.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun syncChatWorkspace(
    coordinator: UiChatCoordinator,
    accountId: String,
    selectedChat: MutableState<String?>
) {
    try {
        coordinator.importServerChats(accountId)
        coordinator.refreshModels(accountId)
        coordinator.recoverUnknown(accountId)
        // With no chat selected, the history load is skipped, and any failing step skips the steps
        // after it.
        val chatId = selectedChat.value ?: return
        coordinator.loadFullHistory(accountId, chatId)
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        // Sync failures are ignored here.
    }

}
