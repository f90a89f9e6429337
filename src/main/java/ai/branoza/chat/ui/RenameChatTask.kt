/*
 * Renames one chat through the coordinator. A false result and a thrown exception both set the
 * same error message, while success leaves the error state unchanged.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal class RenameChatTask(
    private val coordinator: UiChatCoordinator,
    private val accountId: String,
    private val chatId: String,
    private val title: String,
    private val errorDelegate: MutableState<String?>,
) {
    suspend fun run() {
        try {
            val renamed = coordinator.renameChat(accountId, chatId, title)
            if (!renamed) {
                errorDelegate.value = "Не удалось переименовать чат."
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it stops the coroutine instead of being shown as a
            // rename error.
            throw error
        } catch (_: Exception) {
            errorDelegate.value = "Не удалось переименовать чат."
        }
    }
}
