package ai.branoza.chat.ui

import ai.branoza.chat.data.api.SyncResult
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity

/**
 * A user-safe label for a non-success [SyncResult], or `null` when it loaded fine. The reason
 * is generic (class only) and carries no token/address/body. [Rejected] names the server
 * class (401 re-auth, 403 access, 404 not found, 409 chat not yet created, 429 back-off); a
 * [Changed] snapshot explains the stale view and asks for a re-tap.
 */
fun syncFailureMessage(result: SyncResult): String? = when (result) {
    is SyncResult.Success -> null
    SyncResult.SessionChanged ->
        "Сессия изменилась; история не загружена."
    SyncResult.Unavailable ->
        "Сервер недоступен; история не загружена."
    SyncResult.Moderated ->
        "История этого чата недоступна."
    SyncResult.Changed ->
        "История изменилась во время загрузки; повторите."
    is SyncResult.Rejected -> when (result.status) {
        401 -> "Сессия истекла; войдите снова."
        403 -> "Нет доступа к истории."
        404 -> "Чат не найден на сервере."
        409 -> "Чат ещё не создан на сервере."
        429 -> "Слишком много запросов; повторите позже."
        else -> "Сервер отклонил запрос истории (HTTP ${result.status})."
    }
}

/** Case-insensitive substring filter over titles. A blank query returns the list unchanged. */
fun filterChats(chats: List<ChatEntity>, query: String): List<ChatEntity> {
    // Trimming makes a whitespace-only query blank, and " work " matches the title "homework".
    val needle = query.trim()
    if (needle.isEmpty()) return chats
    // Order is kept; the result is a new list even when every title matches.
    return chats.filter { it.title.contains(needle, ignoreCase = true) }
}

/**
 * IDs of messages whose content contains [query] (case-insensitive). Moderated rows are
 * excluded. A blank query matches nothing.
 */
fun findMessageMatches(
    messages: List<MessageEntity>,
    query: String,
): List<String> {
    // Trimmed like the title filter, so surrounding spaces never have to appear in the content.
    val needle = query.trim()
    if (needle.isEmpty()) return emptyList()
    return messages
        .filter { !it.moderated && it.content.contains(needle, ignoreCase = true) }
        .map { it.localId }
}
