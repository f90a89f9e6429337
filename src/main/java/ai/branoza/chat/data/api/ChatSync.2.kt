package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.ChatDatabase
import androidx.room.withTransaction
import java.io.IOException

/**
 * The same server attachment always maps to the same local id, so repeating a page never
 * duplicates attachment rows.
 */
internal fun syncLocalId(serverId: String): String = "remote:$serverId"

internal suspend fun mergeHistoryPage(
    db: ChatDatabase,
    dao: ChatDao,
    accountId: String,
    chatLocalId: String,
    canonicalServerId: String,
    messages: List<RemoteMessage>,
    nextBefore: String?,
    checkSession: () -> Unit
): SyncResult = db.withTransaction {
    // Any throw here, including from checkSession, rolls back the whole page, so a session that
    // ends mid-merge leaves nothing half-written.
    checkSession()
    val chat = dao.getChat(accountId, chatLocalId)
    if (chat == null || chat.serverId != canonicalServerId) throw IOException("Chat changed")
    if (chat.moderated) return@withTransaction SyncResult.Moderated
    // While local operations are pending, only moderation holds are applied and the page is reported unavailable.
    val activeOnly = dao.activeOperations(accountId, chatLocalId) != 0

    messages.forEach { remote ->
        val existing = dao.getMessageByServerId(accountId, remote.id)
        if (existing != null && existing.chatLocalId != chatLocalId) throw IOException("Message belongs to another chat")
        if (remote.moderated) {
            if (existing != null) dao.holdRemoteMessage(accountId, chatLocalId, remote.id)
            else if (!activeOnly) check(dao.insertMessage(remote.entity(accountId, chatLocalId)) != -1L)
        } else if (existing == null) {
            if (!activeOnly) check(dao.insertMessage(remote.entity(accountId, chatLocalId)) != -1L)
        } else if (!activeOnly) {
            dao.mergeRemoteMessage(
                accountId, chatLocalId, remote.id, remote.role, remote.content,
                remote.reasoning, remote.createdAt, remote.status, remote.model, remote.error
            )
            val remoteDiagrams = remote.diagramsJson
            if (remote.role == "assistant" && !remote.moderated && !remoteDiagrams.isNullOrBlank()) {
                val merged = mergeDiagramMaps(existing.diagramsJson, remoteDiagrams)
                dao.mergeRemoteDiagrams(accountId, chatLocalId, remote.id, merged)
            }
        }

        // Re-read after the insert or merge, so attachments link to the row's current localId,
        // including a row inserted just above.
        val current = dao.getMessageByServerId(accountId, remote.id)
        if (!activeOnly && !remote.moderated && current != null && !current.moderated) {
            val local = dao.getAttachments(accountId, current.localId)
            val known = local.mapNotNull { it.serverId }.toSet()
            remote.attachments.filter { it.id !in known }.forEach { attachment ->
                val stableId = syncLocalId(attachment.id)
                if (dao.getAttachment(accountId, stableId) == null) {
                    dao.insertRemoteAttachment(AttachmentEntity(
                        accountId, stableId, current.localId, attachment.id, null, attachment.mimeType, attachment.size,
                        attachment.url, attachment.thumbUrl, "complete"
                    ))
                }
            }
        }
    }
    // The cursor advances only when the page was applied, so a skipped page is fetched again.
    if (!activeOnly) dao.setHistoryCursor(accountId, chatLocalId, nextBefore)
    // Checked again at the end so a session lost during the merge still discards the page.
    checkSession()
    if (activeOnly) SyncResult.Unavailable else SyncResult.Success(messages.size, nextBefore)
}

/**
 * A negative remote count never counts as complete, even against zero local messages.
 */
internal fun historyIsComplete(localCount: Int, remoteCount: Int): Boolean = remoteCount >= 0 && localCount == remoteCount
