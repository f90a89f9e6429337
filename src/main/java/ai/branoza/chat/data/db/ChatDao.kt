// ---- Preferences (per-account reasoning level etc.) ----------------------
@Transaction open suspend fun setReasoningLevel(accountId: String, level: String): Boolean { insertPreferences(AccountPreferencesEntity(accountId)); return updateReasoningLevel(accountId, level) == 1 }

// Remembers the chat only if it exists and is not moderated.
@Transaction open suspend fun rememberLastChat(accountId: String, chatId: String): Boolean = getChat(accountId, chatId)?.takeUnless(ChatEntity::moderated)?.also { insertPreferences(AccountPreferencesEntity(accountId)); check(updateLastChat(accountId, chatId) == 1) } != null

// ---- Models --------------------------------------------------------------
@Transaction open suspend fun replaceModels(accountId: String, models: List<ModelEntity>) { require(models.all { it.accountId == accountId }); deleteModels(accountId); insertModels(models) }

/**
 * Argument mismatches throw IllegalArgumentException, while a lost claim or an operation that no
 * longer matches throws IllegalStateException. A null serverId or an update that doesn't hit
 * exactly one row also throws, which rolls back the transaction, so the chat and the user message
 * are acknowledged together or not at all.
 */
@Transaction open suspend fun recordAcknowledgement(op: OutboxEntity, chat: ChatEntity, userMessage: MessageEntity) { require(chat.accountId == userMessage.accountId && chat.localId == userMessage.chatLocalId); check(currentOwnedOperation(op, "submitting")); check(chat.accountId == op.accountId && chat.localId == op.chatLocalId && userMessage.localId == op.userMessageLocalId && userMessage.role == "user"); check(acknowledgeChat(chat.accountId, chat.localId, chat.serverId ?: throw IllegalArgumentException("Required value was null.")) == 1); check(acknowledgeUser(userMessage.accountId, userMessage.localId, userMessage.serverId ?: throw IllegalArgumentException("Required value was null.")) == 1) }
/**
 * Returns false without writing if the operation is no longer owned in "submitting" or the
 * assistant message is missing, in another chat, not an assistant message, or moderated.
 */
@Transaction open suspend fun updateOperationStream(operation: OutboxEntity, content: String, reasoning: String? = null): Boolean { if (!currentOwnedOperation(operation, "submitting")) return false; val message = getMessage(operation.accountId, operation.assistantMessageLocalId) ?: return false; if (message.chatLocalId != operation.chatLocalId || message.role != "assistant" || message.moderated) return false; updateStreamingContent(operation.accountId, message.localId, content, reasoning); return true }
/**
 * The outbox row must move from "submitting" to "stopped" first. Message updates after that are
 * best-effort: a missing or mismatched message is skipped and the result is still true. The user
 * message is passed its own content and reasoning, and only while it is still queued.
 */
@Transaction open suspend fun finishStoppedOperation(operation: OutboxEntity, content: String, reasoning: String?): Boolean { if (!currentOwnedOperation(operation, "submitting")) return false; val accountId = operation.accountId; if (transitionOutbox(accountId, operation.requestId, "submitting", "stopped") != 1) return false; getMessage(accountId, operation.assistantMessageLocalId)?.let { if (it.chatLocalId == operation.chatLocalId && it.role == "assistant" && !it.moderated) updateStoppedContent(accountId, it.localId, content, reasoning) }; getMessage(accountId, operation.userMessageLocalId)?.let { if (it.chatLocalId == operation.chatLocalId && it.role == "user" && !it.moderated && it.status == "queued") updateStoppedContent(accountId, it.localId, it.content, it.reasoning) }; return true }
