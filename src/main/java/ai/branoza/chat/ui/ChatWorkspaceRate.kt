/*
 * Saves a message rating through the coordinator and reports any failure to the user through the
 * error state.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.MessageEntity
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun chatWorkspaceRate(
    coordinator: UiChatCoordinator,
    accountId: String,
    item: MessageEntity,
    rating: String,
    error: MutableState<String?>,
) {
    try {
        if (!coordinator.rateMessage(accountId, item.localId, rating)) {
            error.value = "Не удалось сохранить оценку."
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        error.value = "Не удалось сохранить оценку."
    }
}
