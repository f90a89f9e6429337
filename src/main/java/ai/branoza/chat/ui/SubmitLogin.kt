/*
 * Submits email and password through the coordinator, then sets whether a code challenge is needed
 * and the message to show; busy is cleared in finally.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Runs login and leaves busy false on every path. */
internal suspend fun submitLogin(
    coordinator: UiChatCoordinator,
    submittedEmail: String,
    submittedPassword: String,
    challenge: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val result = coordinator.login(submittedEmail, submittedPassword)
        // Set to false for any other result, so a later successful login clears an earlier
        // challenge flag; on an exception it keeps its prior value.
        challenge.value = result is AuthResult.ChallengeRequired
        error.value = result.loginResultMessage()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        error.value = "Не удалось выполнить вход."
    } finally {
        busy.value = false
    }
}
