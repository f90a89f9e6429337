/*
 * Reloads models for one account and records the outcome in the shared error state.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private class RefreshModelsTask(
    private val coordinator: UiChatCoordinator,
    private val accountId: String,
    private val errorDelegate: MutableState<String?>,
) {
    suspend fun run() {
        try {
            coordinator.refreshModels(accountId)
            // Success also clears any earlier error, even one this refresh did not cause.
            errorDelegate.value = null
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a failed load.
            throw error
        } catch (_: Exception) {
            errorDelegate.value = "Не удалось загрузить модели."
        }
    }
}
