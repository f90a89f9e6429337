/*
 * Flips the pinned flag of one chat, and reports a refusal or an exception through the shared
 * error state.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private class TogglePinTask(
    private val coordinator: UiChatCoordinator,
    private val accountId: String,
    private val chat: ChatEntity,
    private val errorDelegate: MutableState<String?>,
) {
    suspend fun run() {
        try {
            // The target is the negation of the snapshot taken when the task was built: a snapshot
            // with pinned = true requests false, whatever the stored value is now.
            val updated = coordinator.setChatPinned(accountId, chat.localId, !chat.pinned)
            if (!updated) {
                errorDelegate.value = "Не удалось изменить закрепление."
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            errorDelegate.value = "Не удалось изменить закрепление."
        }
    }
}
