package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.ChatSender
import ai.branoza.chat.data.api.PhotoUploader
import ai.branoza.chat.data.api.SendResult
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.api.SessionSnapshot
import ai.branoza.chat.data.api.UploadResult
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.ChatDatabase
import androidx.room.withTransaction
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UiChatCoordinator(
    private val database: ChatDatabase,
    val dao: ChatDao,
    val session: AuthSession,
    private val commitGate: SessionCommitGate,
    private val sender: ChatSender,
    private val uploader: PhotoUploader,
) {
    private val authMutex = Mutex()
    private val drainMutex = Mutex()

    // Works through queued photo uploads and text sends for the account while the captured
    // session generation stays current, under the drain lock.
    private suspend fun drain(accountId: String, captured: SessionSnapshot): DrainResult {
        drainMutex.withLock {
            val generation = captured.generation
            // Both checks must pass before any work is touched: the captured snapshot must still
            // hold an identity for this generation, and the session must still be current.
            if (captured.identityFor(accountId, generation) == null || !session.isCurrent(accountId, generation)) return DrainResult.SESSION_CHANGED
            if (!recoverInterruptedIfCurrent(accountId, generation)) return DrainResult.SESSION_CHANGED
            // Set once invalid work was quarantined or a send or upload ended in failure.
            var quarantined = false
            // This is read once before the loop, so unknown operations present at the start still
            // end the drain as UNKNOWN after they are resolved.
            var hadUnknown = dao.unknownOperations(accountId).isNotEmpty()
            // Holds the upload ids that answered RetryLater during this call. They are passed to
            // nextPhotoToTry so that this drain can move past them.
            val retriedInvocation = mutableSetOf<String>()
            while (true) {
                if (!session.isCurrent(accountId, generation)) return DrainResult.SESSION_CHANGED
                val invalid = commitGate.withCurrent(accountId, generation) { dao.quarantineInvalidWork(accountId) } ?: return DrainResult.SESSION_CHANGED
                if (invalid > 0) quarantined = true
                val photos = dao.pendingPhotoUploads(accountId)
                val now = System.currentTimeMillis()
                val candidate = photos.nextPhotoToTry(retriedInvocation, now)
                // Text is looked up only when no photo is eligible, so photo uploads always go
                // first.
                val nextText = if (candidate == null) dao.nextQueued(accountId, now) else null
                if (candidate == null && nextText == null) {
                    // The idle result is chosen in this order: DEFERRED_PHOTOS, then UNKNOWN, then
                    // FAILED, then EMPTY.
                    if (photos.isNotEmpty()) return DrainResult.DEFERRED_PHOTOS
                    if (hadUnknown || dao.unknownOperations(accountId).isNotEmpty()) return DrainResult.UNKNOWN
                    return if (quarantined) DrainResult.FAILED else DrainResult.EMPTY
                }
                if (!online()) return DrainResult.OFFLINE
                val current = session.snapshot()
                if (current.identityFor(accountId, generation) == null) return DrainResult.SESSION_CHANGED
                if (candidate != null) {
                    // The lambda returns null to let the upload go ahead. Any other value ends it.
                    // A rejected refresh with 408 or 425 is treated as transient, and any other
                    // rejection counts as unauthenticated.
                    when (val result = uploader.upload(accountId, candidate.clientUploadId, generation) {
                        val refreshed = refreshForUi(current)
                        when (refreshed) {
                            is AuthResult.Authenticated -> if (refreshed.identity.accountId != accountId || !session.isCurrent(accountId, generation)) UploadResult.SessionChanged else null
                            AuthResult.Unauthenticated -> UploadResult.Unauthenticated
                            AuthResult.SessionChanged -> UploadResult.SessionChanged
                            is AuthResult.Rejected -> if (refreshed.status == 408 || refreshed.status == 425) UploadResult.RetryLater() else UploadResult.Unauthenticated
                            else -> UploadResult.RetryLater()
                        }
                    }) {
                        UploadResult.Complete -> Unit
                        UploadResult.Expired, is UploadResult.Rejected -> {
                            val message = if (result == UploadResult.Expired) {
                                "Срок загрузки истёк; выберите фото снова"
                            } else {
                                "Загрузка фото отклонена"
                            }
                            authMutex.withLock {
                                database.withTransaction {
                                    // A failed check throws inside the transaction, so no
                                    // quarantine or failure is written once the session has moved
                                    // on.
                                    check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
                                    dao.quarantineInvalidWork(accountId)
                                    val latest = dao.getPhotoUpload(accountId, candidate.clientUploadId)
                                    // Only uploads still in flight are failed, so a terminal state
                                    // is never overwritten. The check throws if the update does
                                    // not apply.
                                    if (latest != null && latest.state in setOf("queued", "creating", "uploading")) check(dao.failPhotoUpload(latest, message))
                                }
                            }
                            quarantined = true
                        }
                        is UploadResult.RetryLater -> retriedInvocation.add(candidate.clientUploadId)
                        UploadResult.SessionChanged -> {
                            // The drain goes on only if the current generation quarantined
                            // something. If the gate returns null or zero, the drain stops.
                            val quarantinedAfterUpload = commitGate.withCurrent(accountId, generation) { dao.quarantineInvalidWork(accountId) }
                            if (quarantinedAfterUpload == null || quarantinedAfterUpload <= 0) return DrainResult.SESSION_CHANGED
                            quarantined = true
                        }
                        UploadResult.Unauthenticated -> return DrainResult.UNAUTHENTICATED
                    }
                    // Every photo outcome loops back, so quarantine and candidate choice run again
                    // before any text is sent.
                    continue
                }
                val refresh = refreshForUi(current)
                // A refresh that authenticates a different account is reported as SESSION_CHANGED
                // rather than UNAUTHENTICATED.
                if (refresh !is AuthResult.Authenticated || refresh.identity.accountId != accountId || !session.isCurrent(accountId, generation)) {
                    return when (refresh) {
                        is AuthResult.Authenticated -> DrainResult.SESSION_CHANGED
                        AuthResult.Unauthenticated -> DrainResult.UNAUTHENTICATED
                        AuthResult.SessionChanged -> DrainResult.SESSION_CHANGED
                        else -> DrainResult.UNAVAILABLE
                    }
                }
                when (val sent = sender.sendNext(accountId, generation)) {
                    SendResult.Empty -> {
                        val quarantinedAfterSend = commitGate.withCurrent(accountId, generation) { dao.quarantineInvalidWork(accountId) } ?: return DrainResult.SESSION_CHANGED
                        if (quarantinedAfterSend > 0) {
                            quarantined = true
                        } else {
                            // This uses the photo list read at the top of this pass, with the same
                            // precedence as the idle exit.
                            if (photos.isNotEmpty()) return DrainResult.DEFERRED_PHOTOS
                            if (hadUnknown || dao.unknownOperations(accountId).isNotEmpty()) return DrainResult.UNKNOWN
                            return if (quarantined) DrainResult.FAILED else DrainResult.EMPTY
                        }
                    }
                    SendResult.Unknown -> hadUnknown = true
                    SendResult.SessionChanged -> return DrainResult.SESSION_CHANGED
                    SendResult.Stopped -> Unit
                    is SendResult.Finished -> if (sent.failed) quarantined = true
                }
            }
        }
    }

    enum class DrainResult { EMPTY, OFFLINE, UNAVAILABLE, DEFERRED_PHOTOS, UNAUTHENTICATED, SESSION_CHANGED, UNKNOWN, FAILED }
}
