/*
 * Deletes a chat through the coordinator and turns each result into UI state, clearing the
 * selection or setting a user-facing error.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun deleteChatAndUpdate(
    coordinator: UiChatCoordinator,
    accountId: String,
    chatId: String,
    selectedChat: MutableState<String?>,
    error: MutableState<String?>
) {
    try {
        when (coordinator.deleteChat(accountId, chatId)) {
            // NOT_FOUND is handled like DELETED, so a chat that is already gone still clears the
            // selection and any error.
            UiChatCoordinator.DeleteChatResult.DELETED, UiChatCoordinator.DeleteChatResult.NOT_FOUND -> {
                // The selection is cleared only when the removed chat is the one currently open.
                if (selectedChat.value == chatId) selectedChat.value = null
                error.value = null
            }

            UiChatCoordinator.DeleteChatResult.BUSY -> error.value =
                "Чат ещё обрабатывается: дождитесь завершения отправки или восстановления."

            UiChatCoordinator.DeleteChatResult.SESSION_CHANGED -> error.value =
                "Сессия изменилась; чат не удалён."
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing the generic failure
        // message.
        throw cause
    } catch (cause: Exception) {
        error.value = "Не удалось удалить чат."
    }

}
