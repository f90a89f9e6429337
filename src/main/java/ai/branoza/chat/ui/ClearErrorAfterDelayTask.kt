package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class ClearErrorAfterDelayTask(
    private val shownError: String?,
    private val errorDelegate: MutableState<String?>,
) {
    suspend fun run() {
        // Waits five seconds; if the coroutine is cancelled during the wait, the error stays
        // shown.
        delay(5_000)
        // Only clear the error if it has not been replaced in the meantime.
        if (errorDelegate.value == shownError) {
            errorDelegate.value = null
        }
    }
}
