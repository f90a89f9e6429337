/*
 * Submits a code challenge through the coordinator and reports the outcome through the error and
 * busy states that the caller supplies.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Runs the code challenge and leaves busy false on every path. */
internal suspend fun submitChallenge(
    coordinator: UiChatCoordinator,
    submittedCode: String,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = coordinator.challenge(submittedCode, rememberDevice = false)
        error.value = result.loginResultMessage()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        error.value = "Не удалось подтвердить код."
    } finally {
        busy.value = false
    }
}
