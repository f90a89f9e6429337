/*
 * Executes a regenerate call and maps its reply to a RegenerateResult instead of throwing.
 * Oversized, malformed, non-successful or error-flagged replies become Rejected, and a 401 becomes
 * SessionChanged. Only valid content is written, through commitGate.
 */
package ai.branoza.chat.ui

import okhttp3.Call
import org.json.JSONObject

internal suspend fun UiChatCoordinator.regenerateFromResponse(
    call: Call,
    accountId: String,
    generation: Long,
    targetLocalId: String,
): UiChatCoordinator.RegenerateResult = call.execute().use { response ->
    val source = response.body?.source()
    // This is the same size check as the photo upload, with a cap of 2097152 bytes.
    if (source?.request(2_097_153L) == true) {
        return@use UiChatCoordinator.RegenerateResult.Rejected("Слишком большой ответ сервера.")
    }
    val text = source?.readUtf8().orEmpty()
    if (response.code == 401) return@use UiChatCoordinator.RegenerateResult.SessionChanged
    if (!response.isSuccessful) return@use UiChatCoordinator.RegenerateResult.Rejected(regenerateError(response.code))
    val json = try {
        JSONObject(text)
    } catch (_: Exception) {
        return@use UiChatCoordinator.RegenerateResult.Rejected("Сервер вернул некорректный ответ.")
    }
    val content = json.optString("content")
    val reasoning = json.optString("reasoning").takeIf { it.isNotBlank() }
    // Blank content counts as a failure even when is_error is false. The server's error_message is
    // shown when present.
    if (json.optBoolean("is_error", false) || content.isBlank()) {
        return@use UiChatCoordinator.RegenerateResult.Rejected(
            json.optString("error_message").takeIf { it.isNotBlank() }
                ?: "Не удалось перегенерировать ответ. Предыдущий ответ сохранён.",
        )
    }
    // Any outcome other than true, including null, reports SessionChanged.
    val committed = commitGate.withCurrent(accountId, generation) {
        writeRegeneratedMessage(accountId, targetLocalId, content, reasoning)
    } == true
    if (committed) UiChatCoordinator.RegenerateResult.Success else UiChatCoordinator.RegenerateResult.SessionChanged
}
