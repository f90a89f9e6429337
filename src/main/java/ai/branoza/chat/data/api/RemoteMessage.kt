package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.MessageEntity

/**
 * Message as received from the API. [entity] keys the row by syncLocalId(id) and keeps [id] as
 * serverId; diagrams that are missing or dropped are stored as an empty string, not null.
 */
data class RemoteMessage(
    val id: String,
    val role: String,
    val content: String,
    val createdAt: Long,
    val status: String,
    val model: String?,
    val error: String?,
    val moderated: Boolean,
    val attachments: List<RemoteAttachment>,
    val rating: String? = null,
    val reasoning: String? = null,
    val diagramsJson: String? = null
) {
    /** Maps this message to a local row. A moderated message keeps no content, error, rating, reasoning or
     *  diagrams; diagrams are only kept for assistant messages. */
    fun entity(accountId: String, chatId: String): MessageEntity = MessageEntity(
        accountId = accountId,
        localId = syncLocalId(id),
        chatLocalId = chatId,
        serverId = id,
        role = role,
        content = if (moderated) "" else content,
        createdAt = createdAt,
        status = status,
        model = model,
        error = if (moderated) null else error,
        moderated = moderated,
        rating = if (moderated) null else rating,
        reasoning = if (moderated) null else reasoning,
        diagramsJson = if (moderated) "" else (if (role == "assistant") diagramsJson ?: "" else ""),
    )
}
