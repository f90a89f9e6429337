/*
 * Builds a coroutine block that flips a chat's pinned flag through the coordinator and writes an
 * error text into the shared state on failure.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal fun chatWorkspaceSetPinned(
    coordinator: UiChatCoordinator,
    accountId: String,
    chat: ChatEntity,
    error: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    try {
        // Requests the opposite of the current flag, and a false result counts as failure.
        val ok = coordinator.setChatPinned(accountId, chat.localId, !chat.pinned)
        if (!ok) error.value = "Не удалось изменить закрепление."
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as an error.
        throw e
    } catch (e: Exception) {
        error.value = "Не удалось изменить закрепление."
    }
}
