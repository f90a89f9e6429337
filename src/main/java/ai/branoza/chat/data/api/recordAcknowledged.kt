package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.OutboxEntity

/**
 * Returns false without writing when the chat or user message row is gone, or when the chat is
 * bound to another server id.
 */
internal suspend fun ChatSender.recordAcknowledged(
    accountId: String,
    operation: OutboxEntity,
    acknowledgedChatId: String?,
    acknowledgedUserMessageId: String?,
): Boolean {
    val chat = dao.getChat(accountId, operation.chatLocalId)
    val userMessage = dao.getMessage(accountId, operation.userMessageLocalId)
    if (chat == null || userMessage == null) return false
    // A chat already bound to another server id is not rebound.
    if (chat.serverId != null && chat.serverId != acknowledgedChatId) return false
    // Binds the chat's server id and marks the user message sent in one DAO call.
    dao.recordAcknowledgement(
        operation,
        chat.copy(serverId = acknowledgedChatId),
        userMessage.copy(serverId = acknowledgedUserMessageId, state = "sent"),
    )
    return true
}
