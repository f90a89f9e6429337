package ai.branoza.chat.data.db

import kotlinx.coroutines.flow.Flow

/**
 * Abstract base for the chat store. Every method that looks up or changes rows by id also takes an
 * accountId. The open methods either contain their own steps or forward this DAO to a matching
 * SuspendImpl function, so a subclass that overrides one replaces that whole sequence for every
 * caller.
 */
abstract class ChatDao {
    // Deletes the chat only when it exists and no outbox work or photo upload of it is still unfinished.
    open suspend fun deleteChatIfIdle(accountId: String, chatId: String): Boolean {
        // A missing chat also returns false. Callers therefore cannot tell "already gone" from
        // "still busy" by the result alone.
        getChat(accountId, chatId) ?: return false
        // Both counts are read before anything is removed. One unfinished outbox operation or one
        // unfinished upload keeps the whole chat, and none of its rows are touched.
        if (unfinishedOutboxCount(accountId, chatId) > 0 || unfinishedUploadCount(accountId, chatId) > 0) return false
        // The uploads and outbox rows go first and the chat row goes last. If an earlier delete
        // throws, the chat still exists, so getChat finds it on a later call and the cleanup can
        // run again.
        deleteChatUploads(accountId, chatId)
        deleteChatOutbox(accountId, chatId)
        deleteChat(accountId, chatId)
        // True is reached only after all three deletes have returned without throwing.
        return true
    }

    abstract suspend fun acknowledgeChat(accountId: String, chatId: String, serverId: String): Int

    abstract suspend fun acknowledgeUser(accountId: String, messageId: String, serverId: String): Int

    abstract suspend fun activeOperations(accountId: String, chatId: String): Int

    /**
     * Internal, so it is visible only within this module, unlike the other open photo methods.
     */
    internal open suspend fun adoptPhotoReceipt(previous: PhotoUploadEntity, sessionId: String, offset: Long): Boolean =
        adoptPhotoReceiptSuspendImpl(this, previous, sessionId, offset)

    abstract suspend fun chatAttachmentPaths(accountId: String, chatId: String): List<String>

    /**
     * This overload also takes the payload the caller expects the queued row to hold; the other
     * overload takes only the request id.
     */
    abstract suspend fun claimQueued(accountId: String, requestId: String, expectedPayload: String): Int

    abstract suspend fun claimQueued(accountId: String, requestId: String): Int

    open suspend fun completePhotoUpload(upload: PhotoUploadEntity, serverId: String, url: String, thumbUrl: String): Boolean =
        completePhotoUploadSuspendImpl(this, upload, serverId, url, thumbUrl)

    abstract suspend fun deleteChat(accountId: String, chatId: String)

    abstract suspend fun deleteModels(accountId: String)

    /**
     * No return type is declared, so the result type is inferred from enqueueMessageSuspendImpl.
     * Changing that function's result changes this public signature.
     */
    open suspend fun enqueueMessage(user: MessageEntity, assistant: MessageEntity, operation: OutboxEntity) =
        enqueueMessageSuspendImpl(this, user, assistant, operation)

    /**
     * The return type is inferred from enqueuePhotoMessageSuspendImpl, as with enqueueMessage.
     */
    open suspend fun enqueuePhotoMessage(
        user: MessageEntity,
        assistant: MessageEntity,
        operation: OutboxEntity,
        attachment: AttachmentEntity,
        upload: PhotoUploadEntity,
    ) = enqueuePhotoMessageSuspendImpl(this, user, assistant, operation, attachment, upload)

    /**
     * The return type is inferred from enqueueUploadedPhotoMessageSuspendImpl. Unlike
     * enqueuePhotoMessage, it takes no PhotoUploadEntity.
     */
    open suspend fun enqueueUploadedPhotoMessage(
        user: MessageEntity,
        assistant: MessageEntity,
        operation: OutboxEntity,
        attachment: AttachmentEntity,
    ) = enqueueUploadedPhotoMessageSuspendImpl(this, user, assistant, operation, attachment)

    /**
     * The fail, quarantine and stop helpers are protected. Outside callers reach them only through
     * this class's open methods, never directly.
     */
    protected abstract suspend fun failInvalidPhotoAttachments(accountId: String): Int

    protected abstract suspend fun failModeratedHistoryMessages(accountId: String): Int

    protected abstract suspend fun failModeratedHistoryOperations(accountId: String): Int

    protected abstract suspend fun failOperationsWithoutPhoto(accountId: String): Int

    protected abstract suspend fun failOrphanPhotoUploads(accountId: String): Int

    protected abstract suspend fun failSharedOperations(accountId: String): Int

    abstract suspend fun finishAssistant(
        accountId: String,
        messageId: String,
        serverId: String,
        content: String,
        reasoning: String,
        status: String,
        error: String,
    ): Int

    /**
     * The return type is inferred from finishOperationSuspendImpl.
     */
    open suspend fun finishOperation(operation: OutboxEntity, assistant: MessageEntity, terminalState: String) =
        finishOperationSuspendImpl(this, operation, assistant, terminalState)

    protected abstract suspend fun finishPhotoAttachment(
        accountId: String,
        attachmentId: String,
        serverId: String,
        url: String,
        thumbUrl: String,
    ): Int

    open suspend fun finishStoppedOperation(operation: OutboxEntity, content: String, reasoning: String): Boolean =
        finishStoppedOperationSuspendImpl(this, operation, content, reasoning)

    abstract suspend fun getAttachment(accountId: String, attachmentId: String): AttachmentEntity?

    abstract suspend fun getAttachments(accountId: String, messageId: String): List<AttachmentEntity>

    abstract suspend fun getChat(accountId: String, chatId: String): ChatEntity?

    abstract suspend fun getChatByServerId(accountId: String, serverId: String): ChatEntity?

    abstract suspend fun getMessage(accountId: String, messageId: String): MessageEntity?

    abstract suspend fun getMessageByServerId(accountId: String, serverId: String): MessageEntity?

    abstract suspend fun getMessages(accountId: String, chatId: String): List<MessageEntity>

    abstract suspend fun getModels(accountId: String): List<ModelEntity>

    abstract suspend fun getOutbox(accountId: String, requestId: String): OutboxEntity?

    abstract suspend fun getPhotoUpload(accountId: String, clientUploadId: String): PhotoUploadEntity?

    abstract suspend fun getPreferences(accountId: String): AccountPreferencesEntity?

    abstract suspend fun holdRemoteChat(accountId: String, serverId: String): Int

    abstract suspend fun holdRemoteMessage(accountId: String, chatId: String, serverId: String): Int

    abstract suspend fun insertAttachment(attachment: AttachmentEntity)

    abstract suspend fun insertChat(chat: ChatEntity): Long

    abstract suspend fun insertMessage(message: MessageEntity): Long

    abstract suspend fun insertModels(models: List<ModelEntity>)

    abstract suspend fun insertOutbox(outbox: OutboxEntity)

    abstract suspend fun insertPhotoUpload(upload: PhotoUploadEntity)

    protected abstract suspend fun insertPreferences(preferences: AccountPreferencesEntity): Long

    abstract suspend fun insertRemoteAttachment(attachment: AttachmentEntity): Long

    abstract suspend fun markInterruptedMessages(accountId: String)

    abstract suspend fun markInterruptedUnknown(accountId: String): Int

    abstract suspend fun markMessageUnknown(accountId: String, messageId: String)

    /**
     * The return type is inferred from markOperationUnknownSuspendImpl.
     */
    open suspend fun markOperationUnknown(operation: OutboxEntity, content: String) =
        markOperationUnknownSuspendImpl(this, operation, content)

    abstract suspend fun mergeRemoteChat(accountId: String, serverId: String, title: String, updatedAt: Long, pinned: Boolean): Int

    abstract suspend fun mergeRemoteDiagrams(accountId: String, chatId: String, serverId: String, diagramsJson: String): Int

    abstract suspend fun mergeRemoteMessage(
        accountId: String,
        chatId: String,
        serverId: String,
        role: String,
        content: String,
        reasoning: String,
        createdAt: Long,
        status: String,
        model: String,
        error: String,
    ): Int

    abstract suspend fun nextQueued(accountId: String, now: Long): OutboxEntity?

    abstract fun observeChatAttachments(accountId: String, chatId: String): Flow<List<AttachmentEntity>>

    abstract fun observeChatPhotoUploads(accountId: String, chatId: String): Flow<List<PhotoUploadEntity>>

    abstract fun observeChats(accountId: String): Flow<List<ChatEntity>>

    abstract fun observeModels(accountId: String): Flow<List<ModelEntity>>

    abstract fun observePreferences(accountId: String): Flow<AccountPreferencesEntity?>

    abstract fun observeRecentMessages(accountId: String, chatId: String, limit: Int): Flow<List<MessageEntity>>

    abstract suspend fun pendingPhotoUploads(accountId: String): List<PhotoUploadEntity>

    abstract suspend fun putPreferences(preferences: AccountPreferencesEntity)

    open suspend fun quarantineInvalidWork(accountId: String): Int =
        quarantineInvalidWorkSuspendImpl(this, accountId)

    protected abstract suspend fun quarantinePreviouslyAttempted(accountId: String): Int

    /**
     * The return type is inferred from recordAcknowledgementSuspendImpl.
     */
    open suspend fun recordAcknowledgement(operation: OutboxEntity, chat: ChatEntity, user: MessageEntity) =
        recordAcknowledgementSuspendImpl(this, operation, chat, user)

    /**
     * The return type is inferred from recoverInterruptedSuspendImpl.
     */
    open suspend fun recoverInterrupted(accountId: String) =
        recoverInterruptedSuspendImpl(this, accountId)

    open suspend fun recoverOperation(
        operation: OutboxEntity,
        chatServerId: String,
        userServerId: String,
        assistantServerId: String,
        content: String,
        terminalState: String,
        error: String,
    ): Boolean = recoverOperationSuspendImpl(
        this, operation, chatServerId, userServerId, assistantServerId, content, terminalState, error,
    )

    open suspend fun rejectInvalidQueued(operation: OutboxEntity): Boolean =
        rejectInvalidQueuedSuspendImpl(this, operation)

    open suspend fun rememberLastChat(accountId: String, chatId: String): Boolean =
        rememberLastChatSuspendImpl(this, accountId, chatId)

    /**
     * The return type is inferred from replaceModelsSuspendImpl.
     */
    open suspend fun replaceModels(accountId: String, models: List<ModelEntity>) =
        replaceModelsSuspendImpl(this, accountId, models)

    open suspend fun requeueRefusedPhotoCreate(upload: PhotoUploadEntity): Boolean =
        requeueRefusedPhotoCreateSuspendImpl(this, upload)

    open suspend fun reservePhotoAttempt(accountId: String, clientUploadId: String, now: Long): PhotoUploadEntity? =
        reservePhotoAttemptSuspendImpl(this, accountId, clientUploadId, now)

    open suspend fun savePhotoProgress(previous: PhotoUploadEntity, next: PhotoUploadEntity): Boolean =
        savePhotoProgressSuspendImpl(this, previous, next)

    abstract suspend fun setChatPinned(accountId: String, chatId: String, pinned: Boolean): Int

    abstract suspend fun setChatTitle(accountId: String, chatId: String, title: String): Int

    abstract suspend fun setHistoryComplete(accountId: String, chatId: String, complete: Boolean): Int

    abstract suspend fun setHistoryCursor(accountId: String, chatId: String, cursor: String): Int

    abstract suspend fun setMessageDiagrams(accountId: String, messageId: String, diagramsJson: String): Int

    abstract suspend fun setMessageRating(accountId: String, messageId: String, rating: String): Int

    open suspend fun setReasoningLevel(accountId: String, level: String): Boolean =
        setReasoningLevelSuspendImpl(this, accountId, level)

    open suspend fun stopQueuedChat(accountId: String, chatId: String): Boolean =
        stopQueuedChatSuspendImpl(this, accountId, chatId)

    protected abstract suspend fun stopQueuedMessages(accountId: String, chatId: String): Int

    protected abstract suspend fun stopQueuedOperations(accountId: String, chatId: String): Int

    abstract suspend fun unknownOperations(accountId: String): List<OutboxEntity>

    abstract suspend fun updateChat(chat: ChatEntity)

    abstract suspend fun updateChatTitleIfVisible(accountId: String, chatId: String, title: String, updatedAt: Long): Int

    abstract suspend fun updateMessage(message: MessageEntity)

    open suspend fun updateOperationStream(operation: OutboxEntity, content: String, reasoning: String): Boolean =
        updateOperationStreamSuspendImpl(this, operation, content, reasoning)

    /**
     * The caller passes the state it expects the upload row to be in. The Int result lets it
     * compare the count with zero.
     */
    protected abstract suspend fun updatePhotoProgress(
        accountId: String,
        clientUploadId: String,
        expectedState: String,
        sessionId: String,
        offset: Long,
        state: String,
    ): Int

    /**
     * Attempts, paused, highWater and notBefore are written together in one call, so retry
     * bookkeeping is never split across two updates here.
     */
    protected abstract suspend fun updatePhotoRetry(
        accountId: String,
        clientUploadId: String,
        attempts: Int,
        paused: Boolean,
        highWater: Long,
        notBefore: Long,
    ): Int

    abstract suspend fun updateRegeneratedMessage(
        accountId: String,
        messageId: String,
        content: String,
        reasoning: String,
        status: String,
        error: String,
    ): Int

    abstract suspend fun updateStoppedContent(accountId: String, messageId: String, content: String, reasoning: String)

    abstract suspend fun updateStreamingContent(accountId: String, messageId: String, content: String, reasoning: String)

    abstract suspend fun visibleMessageCount(accountId: String, chatId: String): Int

    /**
     * The caller supplies both the expected current state and the new state. The Int result lets
     * it check whether any row moved.
     */
    abstract suspend fun transitionOutbox(accountId: String, requestId: String, expectedState: String, state: String): Int

    abstract suspend fun waitingForPhoto(accountId: String, clientUploadId: String): OutboxEntity?
    protected abstract suspend fun failWaitingPhoto(accountId: String, requestId: String): Int
    protected abstract suspend fun freezePhotoPayload(accountId: String, requestId: String, template: String, payload: String): Int
    protected abstract suspend fun failPhotoMessage(accountId: String, messageId: String, reason: String): Int
    protected abstract suspend fun failPhotoAttachment(accountId: String, attachmentId: String): Int

    protected abstract suspend fun updateReasoningLevel(accountId: String, level: String): Int

    protected abstract suspend fun exclusivelyOwned(accountId: String, requestId: String): Int

    /**
     * The return type is inferred from deferPhotoAttemptSuspendImpl. Both now and retryAfter are
     * passed through unchanged.
     */
    open suspend fun deferPhotoAttempt(accountId:String, clientUploadId:String, now:Long, retryAfter:Long) =
        deferPhotoAttemptSuspendImpl(this, accountId, clientUploadId, now, retryAfter)

    open suspend fun failPhotoUpload(upload: PhotoUploadEntity, reason: String): Boolean =
        failPhotoUploadSuspendImpl(this, upload, reason)

    abstract suspend fun markInvalidAssistant(accountId: String, messageId: String): Int

    abstract suspend fun moderatedMessages(accountId: String, chatId: String): Int
    protected abstract suspend fun failInvalidOperationMessages(accountId: String): Int

    protected abstract suspend fun failMessagesWithoutPhoto(accountId: String): Int

    protected abstract suspend fun failAttachmentsWithoutUpload(accountId: String): Int

    protected abstract suspend fun failInvalidOperations(accountId: String): Int

    protected abstract suspend fun updateLastChat(accountId:String, chatId:String): Int

    /**
     * Read by deleteChatIfIdle before any delete. A result above zero blocks the deletion.
     */
    protected abstract suspend fun unfinishedOutboxCount(accountId:String, chatId:String): Int

    /**
     * Read by deleteChatIfIdle together with unfinishedOutboxCount. A result above zero blocks the
     * deletion.
     */
    protected abstract suspend fun unfinishedUploadCount(accountId:String, chatId:String): Int

    /**
     * Called by deleteChatIfIdle only after both unfinished counts were zero, and before the chat
     * row itself is deleted.
     */
    protected abstract suspend fun deleteChatUploads(accountId:String, chatId:String): Int

    protected abstract suspend fun deleteChatOutbox(accountId:String, chatId:String): Int
}
