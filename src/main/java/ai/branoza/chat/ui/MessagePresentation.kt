/*
 * Maps a message's content, status and error to the body text and status label shown for it.
 */
package ai.branoza.chat.ui

internal data class MessagePresentation(
    val body: String?,
    val status: String?,
)

internal fun presentMessage(
    content: String,
    status: String,
    error: String?,
    moderated: Boolean,
): MessagePresentation {
    /**
     * Moderation wins: fixed body and no label.
     */
    if (moderated) return MessagePresentation("Сообщение недоступно", null)
    /**
     * Blank content gets a placeholder only while submitting or streaming, otherwise the body is
     * null.
     */
    val body = content.ifBlank { if (status == "submitting" || status == "streaming") "Ожидание ответа…" else null }
    val label = when (status) {
        "queued" -> "В очереди"
        "streaming" -> "Генерация…"
        "unknown" -> "Проверяем результат на сервере…"
        "stopped" -> "Остановлено"
        "failed" -> error?.let { "Ошибка: $it" } ?: "Ошибка ответа"
        else -> null
    }
    return MessagePresentation(body, label)
}
