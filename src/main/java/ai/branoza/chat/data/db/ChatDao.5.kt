package ai.branoza.chat.data.db

import androidx.room.Dao
import androidx.room.Transaction

// This file shows part of the ChatDao class: the recovery routines that re-check an outbox operation
// against its chat and messages, and that clear interrupted work. The members used here, declared in
// other parts of the class, are:
// abstract suspend fun acknowledgeChat(accountId: String, chatId: String, serverId: String): Int
// abstract suspend fun acknowledgeUser(accountId: String, messageId: String, serverId: String): Int
// protected abstract suspend fun exclusivelyOwned(accountId: String, requestId: String): Int
// abstract suspend fun finishAssistant(accountId: String, messageId: String, serverId: String, content: String, reasoning: String, status: String, error: String): Int
// abstract suspend fun getChat(accountId: String, chatId: String): ChatEntity?
// abstract suspend fun getChatByServerId(accountId: String, serverId: String): ChatEntity?
// abstract suspend fun getMessage(accountId: String, messageId: String): MessageEntity?
// abstract suspend fun getMessageByServerId(accountId: String, serverId: String): MessageEntity?
// abstract suspend fun getOutbox(accountId: String, requestId: String): OutboxEntity?
// abstract suspend fun markInterruptedMessages(accountId: String)
// abstract suspend fun markInterruptedUnknown(accountId: String): Int
// abstract suspend fun transitionOutbox(accountId: String, requestId: String, expectedState: String, state: String): Int
@Dao
abstract class ChatDao {

    @Transaction
    open suspend fun recoverOperation(
        entity: OutboxEntity,
        chatServerId: String,
        userServerId: String,
        assistantServerId: String,
        content: String,
        status: String,
        error: String,
    ): Boolean {
        // Only the two final outcomes are accepted; anything else throws before any read.
        require(status == "succeeded" || status == "failed")
        val outbox = getOutbox(entity.accountId, entity.requestId) ?: return false
        // The row must equal the caller's copy and still be in "unknown". Any difference means it
        // has moved on since it was read, so nothing is written.
        if (outbox != entity || outbox.state != "unknown" || exclusivelyOwned(outbox.accountId, outbox.requestId) != 1) return false

        val chat = getChat(outbox.accountId, outbox.chatLocalId) ?: return false
        val user = getMessage(outbox.accountId, outbox.userMessageLocalId) ?: return false
        val assistant = getMessage(outbox.accountId, outbox.assistantMessageLocalId) ?: return false
        // A server id already stored must match the one offered. A null one is filled in below.
        if (chat.moderated || user.moderated || assistant.moderated
            || user.chatLocalId != chat.localId || assistant.chatLocalId != chat.localId
            || user.role != "user" || assistant.role != "assistant"
            || (chat.serverId != null && chat.serverId != chatServerId)
            || (user.serverId != null && user.serverId != userServerId)
            || (assistant.serverId != null && assistant.serverId != assistantServerId)) return false

        // The server ids must not already belong to other local rows.
        val chatTag = getChatByServerId(outbox.accountId, chatServerId)
        val userTag = getMessageByServerId(outbox.accountId, userServerId)
        val assistantTag = getMessageByServerId(outbox.accountId, assistantServerId)
        // This also rejects one server id offered for both messages, which would tag two rows
        // alike.
        if ((chatTag != null && chatTag.localId != chat.localId)
            || (userTag != null && userTag.localId != user.localId)
            || (assistantTag != null && assistantTag.localId != assistant.localId)
            || userServerId == assistantServerId) return false

        // Every condition was checked above, so each write must hit exactly one row. A failed
        // check throws and the transaction rolls back the earlier writes.
        check(acknowledgeChat(outbox.accountId, chat.localId, chatServerId) == 1)
        check(acknowledgeUser(outbox.accountId, user.localId, userServerId) == 1)
        // The assistant's stored reasoning is kept; only content, status and error come from
        // recovery.
        check(finishAssistant(
            outbox.accountId, assistant.localId, assistantServerId, content, assistant.reasoning, status, error,
        ) == 1)
        // The outbox ends in the same status given to the assistant message.
        check(transitionOutbox(outbox.accountId, outbox.requestId, "unknown", status) == 1)
        return true
    }

    /**
     * Both updates run in one transaction, so they apply together or not at all.
     */
    @Transaction
    open suspend fun recoverInterrupted(accountId: String) {
        markInterruptedUnknown(accountId)
        markInterruptedMessages(accountId)
    }

}
