/*
 * Coordinates the chat screen's work for the signed-in account: login, logout and token refresh,
 * queuing text and photo messages into the local database, draining that outbox through the sender
 * and uploader, and one-off server calls such as rename, pin, rate, branch, regenerate and diagram
 * generation. Most writes first capture the session generation. They then commit through
 * commitGate.withCurrent, or after an isCurrent check under authMutex, so work begun by a session
 * that has since ended or changed is dropped. Three mutexes order the work: enqueueMutex
 * serialises composing, drainMutex serialises outbox draining and unknown-operation recovery, and
 * authMutex guards refreshes and commits. Results reach the UI through the identity, streamStatus,
 * notice and schedulingNotice state flows, and the companion's open builds one shared instance.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.ChatRecovery
import ai.branoza.chat.data.api.ChatSender
import ai.branoza.chat.data.api.ChatSync
import ai.branoza.chat.data.api.ModelCatalog
import ai.branoza.chat.data.api.PhotoUploader
import ai.branoza.chat.data.api.SendResult
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.api.SessionSnapshot
import ai.branoza.chat.data.api.SyncResult
import ai.branoza.chat.data.api.UploadResult
import ai.branoza.chat.data.api.UsageMode
import ai.branoza.chat.data.api.setUsageMode
import ai.branoza.chat.data.api.cancelCallWithCoroutine
import ai.branoza.chat.data.api.mergeDiagramMaps
import ai.branoza.chat.data.api.pinChatRequest
import ai.branoza.chat.data.api.rateMessageRequest
import ai.branoza.chat.data.api.renameChatRequest
import ai.branoza.chat.data.db.AccountPreferencesEntity
import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity
import ai.branoza.chat.data.db.PhotoUploadEntity
import ai.branoza.chat.data.db.reasoningLadder
import ai.branoza.chat.media.PhotoPreparer
import ai.branoza.chat.media.PhotoProfile
import ai.branoza.chat.outbox.SchedulingFailureNotice
import ai.branoza.chat.outbox.TextOutboxScheduler
import ai.branoza.chat.outbox.observeSchedulingResult
import android.content.Context
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.room.withTransaction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.pow

/**
 * Built only through open, which passes the application context, so the shared instance holds no
 * activity and can outlive screens.
 */
class UiChatCoordinator private constructor(
    private val context: Context,
    val session: AuthSession,
    val database: ChatDatabase,
) {
    /**
     * Last upload speed reported by the uploader, or null before any upload finished. It is
     * written from the uploader callback and read when choosing a PhotoProfile for the next photo,
     * possibly on different threads, hence volatile.
     */
    @Volatile
    private var measuredUploadBitsPerSecond: Long? = null

    /**
     * Single DAO instance used for every query and write in this class, including the reads done
     * before a commit is gated.
     */
    val dao: ChatDao = database.chatDao()

    /**
     * Serialises login, challenge, logout, refreshForUi and the database commits in this class. It
     * is also handed to commitGate and recovery, so session changes and gated writes share this
     * one lock.
     */
    private val authMutex = Mutex()

    /**
     * Callers here treat a null result from withCurrent(accountId, generation) as a changed
     * session and stop. A non-null result is the block's own value.
     */
    internal val commitGate = SessionCommitGate(authMutex, session::snapshot)

    /**
     * Live status text per assistant message local id, filled by the sender while a reply streams
     * and read by the UI under the message.
     */
    private val _streamStatus = MutableStateFlow<Map<String, String>>(emptyMap())
    val streamStatus: StateFlow<Map<String, String>> = _streamStatus.asStateFlow()

    /** Timings of the last send rounds, shown under their messages. */
    internal val sendTimings = SendTimingRecorder(SystemClock::elapsedRealtime)

    /**
     * The sender reports status per assistant id. A blank status drops the entry and any other
     * text replaces it, e.g. ("a1" to "Thinking") followed by ("a1" to "") leaves the map without
     * a1. update retries the read-modify-write, so concurrent reports for different messages do
     * not overwrite each other.
     */
    private val sender = ChatSender(session, dao, commitGate, sendTimings) { assistantId, status ->
        _streamStatus.update {
            if (status.isBlank()) {
                it - assistantId
            } else {
                it + (assistantId to status)
            }
        }
    }

    private val sync = ChatSync(session, database)

    /**
     * Resolves operations whose send outcome is unknown. It receives authMutex as well, and
     * recoverUnknown below drives it one request id at a time.
     */
    private val recovery = ChatRecovery(session, dao, authMutex)

    // Remembers the measured upload speed, clamped to a sane range.
    private val uploader = PhotoUploader(
        session.baseUrl,
        session.client,
        session::snapshot,
        dao,
        commitGate,
    ) { bitsPerSecond ->
        measuredUploadBitsPerSecond = bitsPerSecond.coerceIn(16_000L, 400_000_000L)
    }

    private val photoPreparer = PhotoPreparer(context)

    /**
     * Held for the whole of drain and recoverUnknown, across every account, so at most one outbox
     * loop or recovery pass runs at a time in this process.
     */
    private val drainMutex = Mutex()

    /**
     * Serialises enqueue, enqueuePhoto and enqueueUploadedPhoto, so one call's activeOperations
     * check and its insert are not interleaved with another call's insert for the same chat.
     */
    private val enqueueMutex = Mutex()

    /**
     * Accounts whose interrupted operations were already recovered in this process. It is read and
     * written only inside commitGate.withCurrent in recoverInterruptedIfCurrent, and therefore
     * under the gate's rules.
     */
    private val recoveredAccounts: MutableSet<String> = LinkedHashSet()

    /**
     * The supervisor job keeps one failed launch from cancelling the others. Work starts on the
     * main dispatcher and switches to IO around blocking calls. Coroutines started here do not
     * belong to any caller, so cancelling a caller does not stop them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Begins clearing what an interrupted photo preparation left behind as soon as the coordinator
     * exists. prepareAndUploadPhoto and enqueuePhoto await it before preparing a new photo, so the
     * cleanup runs before any new preparation starts.
     */
    private val photoCleanup: Deferred<Unit> = scope.async(Dispatchers.IO) {
        photoPreparer.cleanupInterruptedPreparation()
    }

    /**
     * Seeded from the stored session, so a restored login shows the workspace at once. A null
     * value means the UI shows the login form.
     */
    private val _identity = MutableStateFlow<SessionIdentity?>(session.identity())
    val identity: StateFlow<SessionIdentity?> = _identity.asStateFlow()

    init {
        // Whichever call saw the session end (a refresh that the server answered 401), the UI
        // leaves the workspace for the login form.
        scope.launch { session.snapshots.collect { if (it.identity == null) _identity.value = null } }
    }

    /**
     * Single slot for the latest user-facing message. Each writer overwrites the previous text,
     * and clearNotice or a drain result other than OFFLINE or UNAUTHENTICATED empties it.
     */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    /**
     * Tracks outbox scheduling attempts per account and generation. It is reset on login,
     * challenge, logout and when a refresh ends the session, so a failure from an old session is
     * not shown in a new one.
     */
    private val schedulingFailureNotice = SchedulingFailureNotice()
    internal val schedulingNotice: StateFlow<SchedulingFailureNotice.Notice?> = schedulingFailureNotice.notice

    /**
     * Runs in scope and is awaited, so a caller that is cancelled mid-login stops waiting but the
     * login itself still finishes under the lock. The identity is cleared first, which moves the
     * UI off the workspace while credentials are checked. Only an Authenticated result publishes
     * the new identity and kicks the outbox. Any other AuthResult is returned as it is.
     */
    suspend fun login(email: String, password: String): AuthResult = scope.async {
        authMutex.withLock {
            _identity.value = null
            schedulingFailureNotice.resetSession()
            val result = session.login(email, password)
            if (result is AuthResult.Authenticated) authenticated(result.identity)
            result
        }
    }.await()

    /**
     * Second step of login, e.g. a device code. Unlike login it leaves the current identity as it
     * is until an Authenticated result replaces it.
     */
    suspend fun challenge(code: String, rememberDevice: Boolean): AuthResult = scope.async {
        authMutex.withLock {
            schedulingFailureNotice.resetSession()
            val result = session.challenge(code, rememberDevice)
            if (result is AuthResult.Authenticated) authenticated(result.identity)
            result
        }
    }.await()

    /**
     * Called only while authMutex is held by login or challenge. It drops stream statuses left
     * from the previous session and kicks the outbox for the new account. kick only launches
     * coroutines, and those wait for the lock after this holder releases it.
     */
    private fun authenticated(identity: SessionIdentity) {
        _identity.value = identity
        _streamStatus.value = emptyMap()
        kick(identity.accountId)
    }

    /**
     * Identity, stream statuses and scheduling notice are cleared before logoutLocal runs, so the
     * UI leaves the workspace at once. The notice then reports whether the server confirmed the
     * logout. Like login, the work runs in scope, so it completes even if the caller is cancelled.
     */
    suspend fun logout() {
        scope.async {
            authMutex.withLock {
                _identity.value = null
                _streamStatus.value = emptyMap()
                schedulingFailureNotice.resetSession()
                _notice.value = try {
                    if (session.logoutLocal()) {
                        "Локальный выход выполнен; сервер принял запрос. Отзыв старой сессии не гарантирован."
                    } else {
                        "Локальный выход выполнен, но запрос выхода на сервере не подтверждён."
                    }
                } catch (t: CancellationException) {
                    // Cancellation is rethrown so it does not turn into the failure notice below.
                    throw t
                } catch (_: Exception) {
                    // logoutLocal threw, so credentials may still be stored. The identity is read
                    // back from the session to keep the UI consistent with what remains.
                    _identity.value = session.identity()
                    "Не удалось завершить локальный выход. Данные входа могли сохраниться, сессия может восстановиться после перезапуска. Выход на сервере не подтверждён."
                }
            }
        }.await()
    }

    /**
     * Refreshes tokens under authMutex against the snapshot the caller started from. When the
     * result is Unauthenticated, the UI state is cleared only if the current snapshot is that very
     * refresh's outcome. The result is returned for the caller to map into its own result type.
     */
    private suspend fun refreshForUi(expected: SessionSnapshot): AuthResult = authMutex.withLock {
        val result = session.refresh(expected)
        if (result is AuthResult.Unauthenticated) {
            // Worked case: expected generation 7, and after the refresh the snapshot has no
            // identity at generation 8, so this refresh ended the session. At generation 9 some
            // later change did it, and the UI is left to that change.
            val current = session.snapshot()
            // Only clear the UI state when this very refresh ended the session.
            if (current.identity == null && current.generation == expected.generation + 1) {
                _identity.value = null
                schedulingFailureNotice.resetSession()
            }
        }
        result
    }

    /** Schedules the background outbox drain and also drains in-process. */
    fun kick(accountId: String) {
        // The snapshot is captured before scheduling. The in-process drain and the notice decision
        // then belong to the session that was current at kick time, even if the user signs out
        // meanwhile.
        val captured = session.snapshot()
        // The attempt carries the account and generation. publishSchedulingFailure marks it failed
        // only if that same session is still current.
        val attempt = schedulingFailureNotice.begin(accountId, captured.generation)
        // A failure reported later by the scheduler's result and a RuntimeException thrown
        // synchronously by schedule end up in the same publishSchedulingFailure path.
        try {
            observeSchedulingResult(
                TextOutboxScheduler.schedule(context, accountId).result,
            ) { publishSchedulingFailure(attempt) }
        } catch (_: RuntimeException) {
            publishSchedulingFailure(attempt)
        }
        // Besides the background schedule, drains at once in this process, then decides on
        // follow-up recovery and the notice.
        scope.launch {
            // Any non-cancellation exception from drain, including a failed check inside a photo
            // failure commit, counts as UNAVAILABLE. That result clears the notice rather than
            // showing a message.
            val result = try {
                drain(accountId, captured)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                DrainResult.UNAVAILABLE
            }
            // Unknown send outcomes, or photos that were pending but not tried, lead to one
            // recoverUnknown pass. Its failures are swallowed, because the notice decision below
            // does not depend on it.
            if (result == DrainResult.UNKNOWN || result == DrainResult.DEFERRED_PHOTOS) {
                try {
                    recoverUnknown(accountId)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                }
            }
            authMutex.withLock {
                val current = session.snapshot()
                // Only publish if the session that started the drain still owns the notice.
                val owns = if (result == DrainResult.UNAUTHENTICATED) {
                    current.identity == null && current.generation == captured.generation + 1L
                } else {
                    current.identityFor(accountId, captured.generation) != null
                }
                if (owns) {
                    // Only OFFLINE and UNAUTHENTICATED produce text. Every other result, FAILED
                    // and UNKNOWN included, clears a previous notice.
                    _notice.value = when (result) {
                        DrainResult.OFFLINE -> "Нет подключения: сообщения остаются в очереди."
                        DrainResult.UNAUTHENTICATED -> "Сессия истекла. Войдите снова."
                        else -> null
                    }
                }
            }
        }
    }

    /**
     * Launched so that it can be called from the scheduler callback or a catch block without
     * suspending. The failure is recorded under authMutex only while the attempt's account and
     * generation are still current.
     */
    private fun publishSchedulingFailure(attempt: SchedulingFailureNotice.Attempt) {
        scope.launch {
            authMutex.withLock {
                if (
                    session.snapshot().identityFor(attempt.accountId, attempt.generation) != null
                ) {
                    schedulingFailureNotice.fail(attempt)
                }
            }
        }
    }

    /**
     * Public entry that drains against whatever session is current now. kick uses the private
     * overload with the snapshot it captured.
     */
    suspend fun drain(accountId: String): DrainResult = drain(accountId, session.snapshot())

    // Works through queued photo uploads and text sends for the account while the captured
    // session generation stays current, under the drain lock.
    private suspend fun drain(accountId: String, captured: SessionSnapshot): DrainResult {
        // The lock is held for the whole loop, network calls included. A concurrent kick or
        // recoverUnknown therefore waits for this drain to return.
        drainMutex.withLock {
            val generation = captured.generation
            // The captured snapshot must carry an identity for this account at its own generation,
            // and the live session must still be at that generation. Otherwise nothing is drained.
            if (captured.identityFor(accountId, generation) == null || !session.isCurrent(accountId, generation)) return DrainResult.SESSION_CHANGED
            // Recovery of interrupted rows runs once per account per process, and only if the gate
            // still accepts the generation.
            if (!recoverInterruptedIfCurrent(accountId, generation)) return DrainResult.SESSION_CHANGED
            // Set once invalid work was quarantined or a send or upload ended in failure.
            var quarantined = false
            // Once true it stays true. A drain that began with unknown operations, or produced
            // one, ends as UNKNOWN rather than EMPTY, and kick follows up with recoverUnknown.
            var hadUnknown = dao.unknownOperations(accountId).isNotEmpty()
            // Collects the client upload ids that answered RetryLater during this call. It is
            // handed to nextPhotoToTry on every pass together with the current time.
            val retriedInvocation = mutableSetOf<String>()
            // Each pass handles at most one photo upload or one text send and then loops. The loop
            // ends only through a return.
            while (true) {
                if (!session.isCurrent(accountId, generation)) return DrainResult.SESSION_CHANGED
                // Invalid work is quarantined at the start of every pass, under the gate. A null
                // result means the session changed.
                val invalid = commitGate.withCurrent(accountId, generation) { dao.quarantineInvalidWork(accountId) } ?: return DrainResult.SESSION_CHANGED
                if (invalid > 0) quarantined = true
                val photos = dao.pendingPhotoUploads(accountId)
                val now = System.currentTimeMillis()
                // Photos take precedence. The next queued text is looked up only when no photo
                // upload is to be tried on this pass.
                val candidate = nextPhotoToTry(photos, retriedInvocation, now)
                val nextText = if (candidate == null) dao.nextQueued(accountId, now) else null
                // Nothing to try now. Results are checked in order: pending photos that were not
                // tried give DEFERRED_PHOTOS, then unknown operations give UNKNOWN, then any
                // quarantine or failure gives FAILED, else EMPTY.
                if (candidate == null && nextText == null) {
                    if (photos.isNotEmpty()) return DrainResult.DEFERRED_PHOTOS
                    if (hadUnknown || dao.unknownOperations(accountId).isNotEmpty()) return DrainResult.UNKNOWN
                    return if (quarantined) DrainResult.FAILED else DrainResult.EMPTY
                }
                // Connectivity is checked only once there is work, so an empty queue reports EMPTY
                // even while offline.
                if (!online()) return DrainResult.OFFLINE
                val current = session.snapshot()
                if (current.identityFor(accountId, generation) == null) return DrainResult.SESSION_CHANGED
                // The lambda given to upload is its refresh hook. It maps the AuthResult of
                // refreshForUi to an UploadResult that stops the upload, or returns null to let it
                // continue with the refreshed token.
                if (candidate != null) {
                    when (val result = uploader.upload(accountId, candidate.clientUploadId, generation) {
                        val refreshed = refreshForUi(current)
                        // Mapping: Authenticated for the same account at the captured generation
                        // gives null. Authenticated for another account or generation gives
                        // SessionChanged. Unauthenticated and SessionChanged pass through. A
                        // Rejected refresh with status 408 or 425 gives RetryLater and any other
                        // status gives Unauthenticated. Every other result gives RetryLater.
                        when (refreshed) {
                            is AuthResult.Authenticated -> if (refreshed.identity.accountId != accountId || !session.isCurrent(accountId, generation)) UploadResult.SessionChanged else null
                            AuthResult.Unauthenticated -> UploadResult.Unauthenticated
                            AuthResult.SessionChanged -> UploadResult.SessionChanged
                            is AuthResult.Rejected -> if (refreshed.status == 408 || refreshed.status == 425) UploadResult.RetryLater() else UploadResult.Unauthenticated
                            else -> UploadResult.RetryLater()
                        }
                    }) {
                        UploadResult.Complete -> Unit
                        // The server refused or let the upload expire, so the photo can no longer
                        // be sent. Its row is failed with a user message, and the drain goes on
                        // with the remaining work.
                        UploadResult.Expired, is UploadResult.Rejected -> {
                            val message = if (result == UploadResult.Expired) {
                                "Срок загрузки истёк; выберите фото снова"
                            } else {
                                "Загрузка фото отклонена"
                            }
                            // Runs under authMutex inside one transaction. check throws if the
                            // session changed, and that exception leaves drain, where kick turns
                            // it into UNAVAILABLE.
                            authMutex.withLock {
                                database.withTransaction {
                                    check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
                                    dao.quarantineInvalidWork(accountId)
                                    val latest = dao.getPhotoUpload(accountId, candidate.clientUploadId)
                                    // The row is re-read inside the transaction. Only a row still
                                    // in queued, creating or uploading is failed, and
                                    // failPhotoUpload must report success or the transaction
                                    // throws.
                                    if (latest != null && latest.state in setOf("queued", "creating", "uploading")) check(dao.failPhotoUpload(latest, message))
                                }
                            }
                            quarantined = true
                        }
                        is UploadResult.RetryLater -> retriedInvocation.add(candidate.clientUploadId)
                        // A quarantine that moved rows is treated as a failure, and the loop goes
                        // on. When nothing was quarantined, or the gate answered null, the drain
                        // stops as SESSION_CHANGED.
                        UploadResult.SessionChanged -> {
                            val quarantinedAfterUpload = commitGate.withCurrent(accountId, generation) { dao.quarantineInvalidWork(accountId) }
                            if (quarantinedAfterUpload == null || quarantinedAfterUpload <= 0) return DrainResult.SESSION_CHANGED
                            quarantined = true
                        }
                        UploadResult.Unauthenticated -> return DrainResult.UNAUTHENTICATED
                    }
                    // Back to the top, so quarantine, photo precedence and the session checks run
                    // again before the next item.
                    continue
                }
                // Text sends refresh tokens first. The refresh must leave this account current at
                // the captured generation before sendNext runs.
                val refresh = refreshForUi(current)
                if (refresh !is AuthResult.Authenticated || refresh.identity.accountId != accountId || !session.isCurrent(accountId, generation)) {
                    // Mapping of a failed refresh: Authenticated but for another account or
                    // generation, or SessionChanged, gives SESSION_CHANGED. Unauthenticated gives
                    // UNAUTHENTICATED. Any other result, such as a rejection or network failure,
                    // gives UNAVAILABLE.
                    return when (refresh) {
                        is AuthResult.Authenticated -> DrainResult.SESSION_CHANGED
                        AuthResult.Unauthenticated -> DrainResult.UNAUTHENTICATED
                        AuthResult.SessionChanged -> DrainResult.SESSION_CHANGED
                        else -> DrainResult.UNAVAILABLE
                    }
                }
                // Sends one queued operation for the account at the captured generation and
                // reports how it ended.
                when (val sent = sender.sendNext(accountId, generation)) {
                    // The sender found nothing to send. A quarantine that moved rows keeps the
                    // loop going. Otherwise the end result uses the same precedence as above, with
                    // photos being the list read at the start of this pass.
                    SendResult.Empty -> {
                        val quarantinedAfterSend = commitGate.withCurrent(accountId, generation) { dao.quarantineInvalidWork(accountId) } ?: return DrainResult.SESSION_CHANGED
                        if (quarantinedAfterSend > 0) {
                            quarantined = true
                        } else {
                            if (photos.isNotEmpty()) return DrainResult.DEFERRED_PHOTOS
                            if (hadUnknown || dao.unknownOperations(accountId).isNotEmpty()) return DrainResult.UNKNOWN
                            return if (quarantined) DrainResult.FAILED else DrainResult.EMPTY
                        }
                    }
                    // The send's outcome is not known, e.g. the connection dropped after the
                    // request left. The loop continues, and the drain ends as UNKNOWN.
                    SendResult.Unknown -> hadUnknown = true
                    SendResult.SessionChanged -> return DrainResult.SESSION_CHANGED
                    // A stopped generation is not a failure. The loop moves on to the next item.
                    SendResult.Stopped -> Unit
                    is SendResult.Finished -> if (sent.failed) quarantined = true
                }
            }
        }
    }

    // Recovers interrupted operations once per account, only while the generation is still current.
    private suspend fun recoverInterruptedIfCurrent(accountId: String, generation: Long): Boolean =
        commitGate.withCurrent(accountId, generation) {
            // The account is added only after recoverInterrupted returns, so if it throws, the
            // next drain or recovery tries again.
            if (accountId !in recoveredAccounts) {
                dao.recoverInterrupted(accountId)
                recoveredAccounts.add(accountId)
            }
            // True only means the gate accepted the generation. A null result from the gate turns
            // into false.
            true
        } ?: false

    /**
     * Returns true when no unknown operations remain for the account and its session is still
     * current. The snapshot is taken before waiting on drainMutex, so a session change while
     * waiting is detected and the method returns false.
     */
    suspend fun recoverUnknown(accountId: String): Boolean {
        val startSnapshot = session.snapshot()
        val startGeneration = startSnapshot.generation
        drainMutex.withLock {
            if (startSnapshot.identityFor(accountId, startGeneration) == null) return false
            if (!session.isCurrent(accountId, startGeneration) || !online()) return false
            if (!recoverInterruptedIfCurrent(accountId, startGeneration)) return false
            val unknown = dao.unknownOperations(accountId)
            // Nothing to resolve, so it returns true without refreshing tokens or calling the
            // server.
            if (unknown.isEmpty()) return true
            if (refreshForUi(startSnapshot) !is AuthResult.Authenticated) return false
            if (!session.isCurrent(accountId, startGeneration)) return false
            // Operations are resolved one by one with the start generation. The session is
            // rechecked before each one, so a sign-out midway returns false and leaves the rest
            // for later.
            unknown.forEach { op ->
                if (!session.isCurrent(accountId, startGeneration)) return false
                recovery.recover(accountId, op.requestId, startGeneration)
            }
            // Succeeds only if no unknown operations remain and the session is still current.
            return dao.unknownOperations(accountId).isEmpty() && session.isCurrent(accountId, startGeneration)
        }
    }

    /**
     * Needs an active network whose capabilities include internet. When there is no active network
     * the capabilities are null, and the result is false.
     */
    private fun online(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Replaces the account's cached model list with the server's. Every failure, including a
     * changed or expired session, surfaces as IOException with a user-facing message, so callers
     * handle one exception type.
     */
    suspend fun refreshModels(accountId: String) {
        val expected = session.snapshot()
        val generation = expected.generation
        // Blocking connectivity, HTTP and body reads run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            if (!online()) throw IOException("Нет подключения")
            if (expected.identityFor(accountId, generation) == null) throw IOException("Сессия изменилась")
            when (val result = refreshForUi(expected)) {
                is AuthResult.Authenticated -> {
                    if (result.identity.accountId != accountId ||
                        !session.isCurrent(accountId, generation)
                    ) throw IOException("Сессия изменилась")
                }
                AuthResult.Unauthenticated -> throw IOException("Сессия истекла")
                else ->
                    throw IOException("Не удалось обновить сессию")
            }
            // Reads the token after the refresh, tied to the captured generation, so a refresh or
            // sign-out in between makes the call fail instead of using a stale token.
            val identity = session.snapshot()
                .identityFor(accountId, generation)
                ?: throw IOException("Сессия изменилась")
            val request = Request.Builder()
                .url(requireNotNull(session.baseUrl.resolve("chat/models")))
                .header("Authorization", "Bearer ${identity.accessToken}")
                .build()
            val call = session.client.newCall(request)
            // Cancels the call when the coroutine is cancelled.
            val cancellation = cancelCallWithCoroutine(call)
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("Не удалось загрузить модели (HTTP ${response.code})")
                    }
                    // request(2 MiB + 1) is true once that many bytes can be buffered. A body of 2
                    // 097 152 bytes passes, and one of 2 097 153 is refused before being read into
                    // a string.
                    val body = response.body?.source()
                        ?: throw IOException("Пустой ответ моделей")
                    // Rejects bodies larger than 2 MiB before reading them.
                    if (body.request(2L * 1024L * 1024L + 1L)) {
                        throw IOException("Список моделей слишком велик")
                    }
                    val payload = JSONArray(body.readUtf8())
                    val fetchedAt = System.currentTimeMillis()
                    // More than 10 000 entries are refused, which bounds the number of rows
                    // written in one replacement.
                    if (payload.length() > 10_000) {
                        throw IOException("Список моделей слишком велик")
                    }
                    // All entries share one fetchedAt time, so the whole list carries a single
                    // fetch time.
                    val models = List(payload.length()) { index ->
                        ModelCatalog.entity(
                            accountId = accountId,
                            item = payload.getJSONObject(index),
                            now = fetchedAt,
                        )
                    }
                    // The replacement gets the captured generation and runs inside a transaction
                    // under authMutex, so a list fetched for a session that ended in the meantime
                    // can be refused at commit.
                    authMutex.withLock {
                        database.withTransaction {
                            replaceModelsIfCurrent(this@UiChatCoordinator, accountId, generation, models)
                        }
                    }
                }
            } finally {
                cancellation.cancel()
            }
        }
    }

    /**
     * Creates an empty local chat with a random id and makes it the account's last chat. The
     * generation is checked before taking the lock and again inside the transaction. The chat has
     * no server id yet and is marked as having a complete history.
     */
    suspend fun createChat(accountId: String): String {
        val generation = session.generation()
        check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
        val id = UUID.randomUUID().toString()
        return authMutex.withLock {
            database.withTransaction {
                check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
                // insertChat returning -1L counts as a failed insert, and the transaction throws
                // instead of remembering a chat that was not written.
                check(
                    dao.insertChat(
                        ChatEntity(
                            accountId,
                            id,
                            null,
                            "Новый чат",
                            System.currentTimeMillis(),
                            historyComplete = true,
                        ),
                    ) != -1L,
                ) { "Check failed." }
                check(dao.rememberLastChat(accountId, id)) { "Check failed." }
                id
            }
        }
    }

    /**
     * Opens a chat from the drawer: remembers it as the last one (throws when it is gone or held),
     * then loads its full history.
     */
    suspend fun loadChatSurface(accountId: String, chatId: String) {
        // Remembering comes first, so a deleted or held chat throws before any network work for
        // its history starts.
        rememberChat(accountId, chatId)
        loadFullHistory(accountId, chatId)
    }

    /** Changes the account's usage mode; throws when the server did not take it. */
    suspend fun updateUsageMode(mode: UsageMode): UsageMode {
        // The usage-mode call follows a refresh of the current snapshot. A null result from
        // setUsageMode is what becomes the exception.
        refreshForUi(session.snapshot())
        return session.setUsageMode(mode.mode) ?: throw IllegalStateException("Не удалось сменить режим оплаты")
    }

    /**
     * A message's photo, scaled to fit maxWidth x maxHeight: the prepared file of its upload or the
     * attachment's own file while they exist, else the server's thumbnail or image. Null when the
     * message is not in the open chat or nothing can be read.
     */
    suspend fun loadMessageImage(
        accountId: String,
        chat: ChatEntity?,
        message: MessageEntity,
        attachment: AttachmentEntity,
        upload: PhotoUploadEntity?,
        maxWidth: Int,
        maxHeight: Int,
    ): ImageBitmap? {
        // The message must belong to the given chat and the attachment to the message. A stale UI
        // row from another chat gets null instead of an image.
        if (chat == null || message.chatLocalId != chat.localId || attachment.messageLocalId != message.localId) return null
        // The upload's prepared file is tried before the attachment's own local file.
        return loadImage(accountId, listOfNotNull(upload?.filePath, attachment.localPath), attachment, maxWidth, maxHeight)
    }

    suspend fun loadAttachmentImage(accountId: String, attachment: AttachmentEntity, maxWidth: Int, maxHeight: Int): ImageBitmap? =
        loadImage(accountId, listOfNotNull(attachment.localPath), attachment, maxWidth, maxHeight)

    private suspend fun loadImage(
        accountId: String,
        paths: List<String>,
        attachment: AttachmentEntity,
        maxWidth: Int,
        maxHeight: Int,
    ): ImageBitmap? = withContext(Dispatchers.IO) {
        // Takes the first path that is an existing file. Otherwise it tries thumbUrl and then url
        // over the network, and returns null when every source fails.
        val bytes = paths.map(::File).firstOrNull(File::isFile)?.readBytes()
            ?: listOfNotNull(attachment.thumbUrl, attachment.url).firstNotNullOfOrNull { fetchImage(accountId, it) }
            ?: return@withContext null
        // First pass decodes only the dimensions, which fills outWidth and outHeight without
        // allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample while halving again still fits both bounds. For a 4000x3000 image and
        // a 1000x1000 box: sample 2 gives 2000x1500, and at sample 4 the height of 750 is below
        // 1000, so the loop stops at 2. Bounds are raised to at least 1 so that a zero bound
        // cannot keep the loop going. Undecodable bytes leave outWidth at -1, so the loop does not
        // run.
        while (bounds.outWidth / (sample * 2) >= maxWidth.coerceAtLeast(1) && bounds.outHeight / (sample * 2) >= maxHeight.coerceAtLeast(1)) sample *= 2
        // Null when the bytes are not a decodable image.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    }

    /** Downloads an image the server serves under its API base, with the account's token. */
    private suspend fun fetchImage(accountId: String, url: String): ByteArray? {
        // Relative urls resolve against the API base. An unparseable url gives null so the next
        // source can be tried.
        val target = session.baseUrl.resolve(url) ?: return null
        // A token is used only if the current identity belongs to this account. After a sign-out
        // or account switch, nothing is fetched.
        val token = session.identity()?.takeIf { it.accountId == accountId }?.accessToken ?: return null
        val call = session.client.newCall(Request.Builder().url(target).header("Authorization", "Bearer $token").build())
        val cancellation = cancelCallWithCoroutine(call)
        return try {
            // A non-success status or an IOException gives null rather than an error, so loadImage
            // falls through to its next url.
            call.execute().use { response -> if (response.isSuccessful) response.body?.bytes() else null }
        } catch (_: IOException) {
            null
        } finally {
            cancellation.cancel()
        }
    }

    /**
     * Sets the account's last opened chat. It throws when the session changed since the call
     * started or when no row was updated, e.g. the chat no longer exists.
     */
    suspend fun rememberChat(accountId: String, chatId: String) {
        val capturedGeneration = session.generation()
        authMutex.withLock {
            database.withTransaction {
                if (!session.isCurrent(accountId, capturedGeneration)) throw IllegalStateException("Сессия изменилась")
                val updated = dao.rememberLastChat(accountId, chatId)
                if (!updated) throw IllegalStateException("Чат недоступен")
            }
        }
    }

    /**
     * Prepares a JPEG from the picked photo, sized by the last measured upload speed. It then
     * refreshes tokens and uploads the file directly, returning the server's description for
     * enqueueUploadedPhoto. Any failure after preparation deletes the prepared file and rethrows.
     */
    suspend fun prepareAndUploadPhoto(accountId: String, uri: Uri, onProgress: (Float) -> Unit): DraftPhotoUpload {
        photoCleanup.await()
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) throw IllegalStateException("Сессия изменилась")
        val prepared = photoPreparer.prepare(uri, PhotoProfile.forUploadSpeed(measuredUploadBitsPerSecond))
        try {
            // The refresh must leave the same account signed in. Unauthenticated and
            // SessionChanged ask the user to sign in again, and any other result asks them to
            // retry later.
            when (val forced = refreshForUi(session.snapshot())) {
                is AuthResult.Authenticated ->
                    if (forced.identity.accountId != accountId) throw IllegalStateException("Сессия изменилась")
                AuthResult.Unauthenticated, AuthResult.SessionChanged ->
                    throw IllegalStateException("Сессия истекла. Войдите снова.")
                else -> throw IllegalStateException("Не удалось обновить сессию. Повторите позже.")
            }
            // The token comes from the generation captured at the start, so a session change
            // during preparation or refresh fails the upload.
            val tokenIdentity = session.snapshot().identityFor(accountId, generation)
                ?: throw IllegalStateException("Сессия изменилась")
            // Streams the prepared file and reports the share of bytes written.
            val body = object : RequestBody() {
                override fun contentType(): MediaType = "image/jpeg".toMediaType()

                override fun contentLength(): Long = prepared.file.length()

                override fun writeTo(sink: BufferedSink) {
                    // Progress is reported after each chunk of up to 8192 bytes. A 20 000 byte
                    // file reports about 0.41, 0.82 and then 1.0. An empty file reports 1 instead
                    // of dividing by zero.
                    val total = contentLength()
                    var written = 0L
                    prepared.file.source().use { source ->
                        val buffer = Buffer()
                        while (true) {
                            val read = source.read(buffer, 8192L)
                            if (read == -1L) break
                            sink.write(buffer, read)
                            written += read
                            onProgress(if (total > 0L) written.toFloat() / total else 1f)
                        }
                    }
                }
            }
            // Multipart form with a single part named file, carrying the streamed body.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.jpg", body)
                .build()
            val request = Request.Builder()
                .url(requireNotNull(session.baseUrl.resolve("files/upload")))
                .header("Authorization", "Bearer ${tokenIdentity.accessToken}")
                .header("Accept", "application/json")
                .post(requestBody)
                .build()
            // Derived client with 120 s read and write timeouts and a 150 s limit on the whole
            // call, for large uploads. Built with newBuilder, it shares the session client's
            // connection pool and settings.
            val longCall = session.client.newBuilder().readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).callTimeout(150, TimeUnit.SECONDS).build().newCall(request)
            val callCancellation = cancelCallWithCoroutine(longCall)
            try {
                // The blocking execute and response parsing run on the IO dispatcher, and the
                // watcher is cancelled afterwards whatever the outcome.
                return withContext(Dispatchers.IO) { fetchDraftPhotoUpload(longCall, prepared) }
            } finally {
                callCancellation.cancel()
            }
        } catch (t: Throwable) {
            // A failed upload leaves no prepared file behind.
            prepared.file.delete()
            // Cancellation and every other throwable are rethrown after the file is removed.
            throw t
        }
    }

    /**
     * Queues a message whose photo is already on the server. The attachment row is written as
     * complete with the server id, and the payload lists that id in attachment_ids, so no upload
     * work is queued.
     */
    suspend fun enqueueUploadedPhoto(
        accountId: String,
        chatId: String,
        modelId: String,
        text: String,
        photo: DraftPhotoUpload,
        reasoningLevel: String?,
    ) = enqueueMutex.withLock {
        // The generation is read once, before any work, and passed to
        // enqueueUploadedPhotoMessages, so the commit can be tied to this session.
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) error("Сессия изменилась")
        val normalized = text.trim()
        // A blank message is refused with IllegalArgumentException, because a photo needs
        // accompanying text here.
        require(normalized.isNotEmpty()) { "Введите сообщение к фотографии" }
        val models = dao.getModels(accountId)
        val selectedModel = models.firstOrNull { it.id == modelId }
            ?: error("Выберите доступную текстовую модель")
        // A reasoning level not on the selected model's ladder is dropped rather than rejected.
        val effectiveReasoning = reasoningLevel?.takeIf { it in selectedModel.reasoningLadder() }
        val chat = dao.getChat(accountId, chatId)
            ?: throw IllegalArgumentException("Чат не найден")
        // Chats never saved on the server have no server id, and the request then omits chat_id.
        val operatingChatId = chat.serverId
        // The chat must not be moderated, its history must be confirmed and free of moderated
        // messages, and no earlier send may still be unresolved. Each check throws
        // IllegalStateException with the reason.
        check(!chat.moderated) { "Чат недоступен" }
        check(chat.historyComplete) { "История чата не подтверждена; отправка недоступна" }
        check(dao.moderatedMessages(accountId, chatId) == 0) {
            "История чата недоступна; создайте новый чат"
        }
        check(dao.activeOperations(accountId, chatId) == 0) {
            "Предыдущая отправка ещё не разрешена"
        }
        val chatMessages = dao.getMessages(accountId, chatId)
        // The client sends only resolved history.
        val history = chatMessages.filter {
            !it.moderated &&
                (
                    (it.role == "user" && it.status == "sent") ||
                        (it.role == "assistant" && it.status == "succeeded")
                    )
        }
        val conversation = JSONArray()
        history.forEach {
            conversation.put(JSONObject().put("role", it.role).put("content", it.content))
        }
        // The new text is appended after the resolved history as the final user turn.
        conversation.put(JSONObject().put("role", "user").put("content", normalized))

        val requestId = UUID.randomUUID().toString()
        val attachmentIds = JSONArray().put(photo.serverId)
        val requestJson = JSONObject()
            .put("request_id", requestId)
            .put("model", modelId)
            .put("messages", conversation)
            .put("route_mode", "chat")
            .put("attachment_ids", attachmentIds)
        effectiveReasoning?.let { requestJson.put("reasoning_level", it) }
        operatingChatId?.let { requestJson.put("chat_id", it) }

        val now = System.currentTimeMillis()
        // New rows sort after everything in the chat even if the clock is behind. With now 1000
        // and the newest message at 1500, the user message gets 1501 and the assistant placeholder
        // 1502.
        val conversationSentAt = maxOf(now, (chatMessages.maxOfOrNull { it.createdAt } ?: 0L) + 1L)
        val userMessageId = UUID.randomUUID().toString()
        val assistantMessageId = UUID.randomUUID().toString()
        val attachmentId = UUID.randomUUID().toString()
        val userMessage = MessageEntity(
            accountId = accountId,
            localId = userMessageId,
            chatLocalId = chatId,
            serverId = null,
            role = "user",
            content = normalized,
            createdAt = conversationSentAt,
            status = "queued",
            model = modelId,
        )
        val assistantMessage = MessageEntity(
            accountId = accountId,
            localId = assistantMessageId,
            chatLocalId = chatId,
            serverId = null,
            role = "assistant",
            content = "",
            createdAt = conversationSentAt + 1,
            status = "queued",
            model = modelId,
        )
        // The outbox row ties the request id and JSON payload to both message rows. The sender
        // later works from this row.
        val outbox = OutboxEntity(
            accountId = accountId,
            requestId = requestId,
            chatLocalId = chatId,
            userMessageLocalId = userMessageId,
            assistantMessageLocalId = assistantMessageId,
            payloadJson = requestJson.toString(),
            createdAt = conversationSentAt,
        )
        val attachment = AttachmentEntity(
            accountId = accountId,
            localId = attachmentId,
            messageLocalId = userMessageId,
            serverId = photo.serverId,
            localPath = photo.localPath,
            mimeType = photo.mimeType,
            size = photo.size,
            url = photo.url,
            thumbUrl = photo.thumbUrl,
            state = "complete",
        )
        // The commit runs under authMutex and is not cancelled once started, so the message rows,
        // the outbox entry and the attachment are written together.
        authMutex.withLock {
            // A caller cancelled while waiting for the lock writes nothing. Once past this check,
            // the transaction and kick run under NonCancellable and complete.
            currentCoroutineContext().ensureActive()
            withContext(NonCancellable) {
                database.withTransaction {
                    enqueueUploadedPhotoMessages(
                        accountId = accountId,
                        generation = generation,
                        chatId = chatId,
                        chat = chat,
                        history = chatMessages,
                        user = userMessage,
                        assistant = assistantMessage,
                        operation = outbox,
                        attachment = attachment,
                        content = normalized,
                        now = conversationSentAt,
                    )
                }
                // Kicked inside NonCancellable after the commit, so the queued row is scheduled
                // even if the caller has gone.
                kick(accountId)
            }
        }
        }

    /**
     * Queues a user message and its assistant reply for sending, after checking the chat state
     * and the session.
     */
    suspend fun enqueue(accountId: String, chatId: String, modelId: String, text: String, reasoningLevel: String?) = enqueueMutex.withLock {
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) throw IllegalStateException("Сессия изменилась")
        val content = text.trim()
        require(content.isNotEmpty()) { "Введите сообщение" }
        val model = dao.getModels(accountId).firstOrNull { it.id == modelId }
            ?: throw IllegalStateException("Выберите доступную текстовую модель")
        val normalizedLevel = reasoningLevel?.takeIf { it in model.reasoningLadder() }
        val chat = dao.getChat(accountId, chatId) ?: throw IllegalArgumentException("Чат не найден")
        if (chat.moderated) throw IllegalStateException("Чат недоступен")
        if (!chat.historyComplete) throw IllegalStateException("История чата не подтверждена; отправка недоступна")
        if (dao.moderatedMessages(accountId, chatId) != 0) throw IllegalStateException("История чата недоступна; создайте новый чат")
        if (dao.activeOperations(accountId, chatId) != 0) throw IllegalStateException("Предыдущая отправка ещё не разрешена")
        val history = dao.getMessages(accountId, chatId)
        val messages = JSONArray()
        // && binds tighter than ||, so a row is kept if it is not moderated and is either a sent
        // user turn or a succeeded assistant turn.
        history.filter { !it.moderated && (it.role == "user" && it.status == "sent" || it.role == "assistant" && it.status == "succeeded") }
            .forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
        messages.put(JSONObject().put("role", "user").put("content", content))

        val requestId = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("request_id", requestId)
            .put("model", modelId)
            .put("messages", messages)
            .put("route_mode", "chat")
            .apply { normalizedLevel?.let { put("reasoning_level", it) } }
        chat.serverId?.let { payload.put("chat_id", it) }
        // Same rule as elsewhere: at least one millisecond after the newest message, e.g. now 1000
        // and newest 1500 gives 1501.
        val createdAt = maxOf(System.currentTimeMillis(), (history.maxOfOrNull { it.createdAt } ?: 0L) + 1L)
        val userMessageId = UUID.randomUUID().toString()
        val assistantMessageId = UUID.randomUUID().toString()
        val userMessage = MessageEntity(
            accountId = accountId, localId = userMessageId, chatLocalId = chatId, serverId = null, role = "user",
            content = content, createdAt = createdAt, status = "queued", model = modelId
        )
        val assistantMessage = MessageEntity(
            accountId = accountId, localId = assistantMessageId, chatLocalId = chatId, serverId = null, role = "assistant",
            content = "", createdAt = createdAt + 1, status = "queued", model = modelId
        )
        val outbox = OutboxEntity(
            accountId = accountId, requestId = requestId, chatLocalId = chatId,
            userMessageLocalId = userMessageId, assistantMessageLocalId = assistantMessageId,
            payloadJson = payload.toString(), createdAt = createdAt
        )
        authMutex.withLock {
            // Checked after acquiring the lock, so a cancelled caller does not commit. The block
            // below then finishes regardless of cancellation.
            coroutineContext.ensureActive()
            // Локальная запись и kick выполняются до конца, даже если вызывающего отменили.
            withContext(NonCancellable) {
                database.withTransaction {
                    // Повторная проверка состояния уже внутри транзакции.
                    EnqueueMessageTask(
                        this@UiChatCoordinator, accountId, generation, chatId, chat, history,
                        userMessage, assistantMessage, outbox, content, createdAt,
                    ).run()
                }
                kick(accountId)
            }
        }
    }

    suspend fun enqueuePhoto(
        accountId: String, chatId: String, modelId: String,
        text: String, uri: Uri, reasoningLevel: String?,
    ) {
        // The whole flow, including photo preparation, holds enqueueMutex, so other enqueues wait
        // for this one.
        enqueueMutex.withLock {
            val generation = session.generation()
            check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
            val content = text.trim()
            val model = dao.getModels(accountId).firstOrNull { it.id == modelId }
                ?: error("Выберите доступную текстовую модель")
            val level = reasoningLevel?.takeIf { it in model.reasoningLadder() }
            val chat = dao.getChat(accountId, chatId) ?: throw IllegalArgumentException("Чат не найден")
            check(!chat.moderated) { "Чат недоступен" }
            check(chat.historyComplete) { "История чата не подтверждена; отправка недоступна" }
            check(dao.moderatedMessages(accountId, chatId) == 0) { "История чата недоступна; создайте новый чат" }
            check(dao.activeOperations(accountId, chatId) == 0) { "Предыдущая отправка ещё не разрешена" }
            val history = dao.getMessages(accountId, chatId)
            val messages = JSONArray()
            history.filter {
                !it.moderated && (it.role == "user" && it.status == "sent" ||
                    it.role == "assistant" && it.status == "succeeded")
            }
                .forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
            messages.put(JSONObject().put("role", "user").put("content", content))
            val requestId = UUID.randomUUID().toString()
            val payload = JSONObject().put("request_id", requestId).put("model", modelId)
                .put("messages", messages).put("route_mode", "chat")
            if (level != null) payload.put("reasoning_level", level)
            chat.serverId?.let { payload.put("chat_id", it) }
            // Waits for the startup cleanup before preparing, so the cleanup has finished before
            // this preparation starts.
            photoCleanup.await()
            val prepared = photoPreparer.prepare(
                uri,
                PhotoProfile.forUploadSpeed(measuredUploadBitsPerSecond),
            )
            // Becomes true only after the transaction returns. Until then the finally block
            // deletes the prepared file on any exception or cancellation, so no file is left
            // without rows pointing to it.
            var committed = false
            try {
                val now = System.currentTimeMillis()
                val nextAt = (history.maxOfOrNull { it.createdAt } ?: 0L) + 1L
                val createdAt = max(now, nextAt)
                val userId = UUID.randomUUID().toString()
                val assistantId = UUID.randomUUID().toString()
                val attachmentId = UUID.randomUUID().toString()
                val userMessage = MessageEntity(
                    accountId, userId, chatId, null, "user", content, createdAt, "queued", modelId,
                )
                val assistant = MessageEntity(
                    accountId, assistantId, chatId, null, "assistant", "", createdAt + 1, "queued", modelId,
                )
                // The outbox row starts in waiting_photo instead of the default state, and the
                // photo upload row below starts as queued for the drain to pick up.
                val outbox = OutboxEntity(
                    accountId, requestId, chatId, userId, assistantId, payload.toString(), "waiting_photo",
                    createdAt,
                )
                // The attachment and the upload row point to the same prepared file. The upload is
                // keyed by the preparer's client upload id and linked to the attachment id.
                val attachment = AttachmentEntity(
                    accountId, attachmentId, userId, localPath = prepared.file.absolutePath,
                    mimeType = "image/jpeg", size = prepared.size, state = "queued",
                )
                val upload = PhotoUploadEntity(
                    accountId, prepared.clientUploadId, attachmentId, prepared.file.absolutePath,
                    prepared.sha256, prepared.size, "image/jpeg", createdAt = createdAt, state = "queued",
                )
                // Rechecked after preparation, which can take long enough for the session to
                // change.
                check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
                authMutex.withLock {
                    coroutineContext.ensureActive()
                    withContext(NonCancellable) {
                        database.withTransaction {
                            EnqueuePhotoMessageTask(
                                this@UiChatCoordinator,
                                accountId, generation, chatId, chat, history, userMessage, assistant,
                                outbox, attachment, upload, content, createdAt,
                            ).run()
                        }
                        // Set right after the commit and before kick, so a failure inside kick
                        // cannot delete a file that committed rows now reference.
                        committed = true
                        kick(accountId)
                    }
                }
            } finally {
                if (!committed) prepared.file.delete()
            }
        }
    }

    /** Loads the whole history of a chat after making sure the session is still current and authenticated. */
    suspend fun loadFullHistory(accountId: String, chatLocalId: String): SyncResult {
        val snapshot = session.snapshot()
        if (!session.isCurrent(accountId, snapshot.generation)) return SyncResult.SessionChanged
        if (!online()) return SyncResult.Unavailable
        // Authenticated for another account, Unauthenticated and SessionChanged all give
        // SessionChanged. Any other refresh result gives Unavailable. Only the same account
        // proceeds to the full history sync.
        return when (val auth = refreshForUi(snapshot)) {
            is AuthResult.Authenticated ->
                if (auth.identity.accountId != accountId) {
                    SyncResult.SessionChanged
                } else {
                    sync.syncFullHistory(accountId, chatLocalId)
                }
            AuthResult.Unauthenticated, AuthResult.SessionChanged -> SyncResult.SessionChanged
            else -> SyncResult.Unavailable
        }
    }

    /** Loads one page of chat history older than [before], with the same session checks as [loadFullHistory]. */
    suspend fun loadHistoryPage(accountId: String, chatLocalId: String, before: String?): SyncResult {
        val snapshot = session.snapshot()
        if (!session.isCurrent(accountId, snapshot.generation)) return SyncResult.SessionChanged
        if (!online()) return SyncResult.Unavailable
        return when (val auth = refreshForUi(snapshot)) {
            is AuthResult.Authenticated ->
                if (auth.identity.accountId != accountId) {
                    SyncResult.SessionChanged
                } else {
                    // A null before is passed through as is to syncHistory.
                    sync.syncHistory(accountId, chatLocalId, before)
                }
            AuthResult.Unauthenticated, AuthResult.SessionChanged -> SyncResult.SessionChanged
            else -> SyncResult.Unavailable
        }
    }

    /** Pins or unpins a chat locally, then pushes the change to the server if the chat has a server id. */
    suspend fun setChatPinned(accountId: String, chatId: String, pinned: Boolean): Boolean {
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return false
        // The update counts only if exactly one row changed. A null result from the gate, meaning
        // the session changed, also returns false.
        val updated = commitGate.withCurrent(accountId, generation) {
            dao.setChatPinned(accountId, chatId, pinned) == 1
        }
        if (updated != true) return false
        // A chat without a server id exists only locally, so the local change is the whole result.
        val serverId = dao.getChat(accountId, chatId)?.serverId ?: return true
        // Server failures become notices. The method still returns true because the local pin was
        // saved.
        syncPinnedWithServer(accountId, generation, serverId, pinned)
        return true
    }

    /** Sets or clears ("like", "dislike" or null) a message rating locally, then syncs it with the server. */
    suspend fun rateMessage(accountId: String, messageLocalId: String, rating: String?): Boolean {
        // Only like, dislike or null (clear) are accepted. Any other value throws
        // IllegalArgumentException before anything is written.
        require(rating == null || rating == "like" || rating == "dislike") { "Unsupported rating" }
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return false
        val updated = commitGate.withCurrent(accountId, generation) {
            dao.setMessageRating(accountId, messageLocalId, rating) == 1
        }
        if (updated != true) return false
        // A message without a server id keeps its rating locally only and returns true.
        val serverId = dao.getMessage(accountId, messageLocalId)?.serverId ?: return true
        syncRatingWithServer(accountId, generation, serverId, rating)
        return true
    }

    /**
     * Pushes a rating already saved locally. Offline, server refusals and IO errors become
     * notices. A missing token for the generation, or a request that cannot be built, returns
     * silently. Only cancellation propagates.
     */
    private suspend fun syncRatingWithServer(
        accountId: String,
        generation: Long,
        serverId: String,
        rating: String?,
    ): Unit = withContext(Dispatchers.IO) {
        if (!online()) {
            _notice.value = "Оценка сохранена на устройстве: нет подключения, сервер не обновлён."
            return@withContext
        }
        val auth = session.snapshot().identityFor(accountId, generation)?.accessToken ?: return@withContext
        val request = try {
            session.client.newCall(rateMessageRequest(session.baseUrl, serverId, rating, auth))
        } catch (_: IllegalArgumentException) {
            return@withContext
        }
        // Cancels the HTTP call if the coroutine is cancelled while it blocks. It is cancelled
        // itself in finally once the call ends.
        val watcher = cancelCallWithCoroutine(request)
        try {
            request.execute().use { response ->
                if (!response.isSuccessful) {
                    _notice.value = "Оценка сохранена на устройстве, но сервер не подтвердил (HTTP ${response.code})."
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            _notice.value = "Оценка сохранена на устройстве, но сервер не подтвердил."
        } finally {
            watcher.cancel()
        }
    }

    /**
     * Переименовывает чат локально и, если у чата есть серверный id, отправляет
     * новое название на сервер. Возвращает `false`, если [title] после
     * нормализации пустой, сессия сменилась или строка чата не обновилась.
     */
    suspend fun renameChat(accountId: String, chatId: String, title: String): Boolean {
        // Whitespace runs collapse to single spaces and the result is cut to 200 characters, e.g.
        // "  Trip\n\n plan " becomes "Trip plan".
        val normalized = title.trim().replace(WHITESPACE, " ").take(200)
        if (normalized.isEmpty()) return false
        val requestGeneration = session.generation()
        if (!session.isCurrent(accountId, requestGeneration)) return false
        val changed = commitGate.withCurrent(accountId, requestGeneration) {
            dao.setChatTitle(accountId, chatId, normalized) == 1
        } ?: return false
        if (!changed) return false
        val serverId = dao.getChat(accountId, chatId)?.serverId ?: return true
        syncRenameWithServer(accountId, requestGeneration, serverId, normalized)
        return true
    }

    /**
     * Same pattern as syncRatingWithServer: the local title stays, and failures only produce
     * notices.
     */
    private suspend fun syncRenameWithServer(
        accountId: String,
        generation: Long,
        serverId: String,
        title: String,
    ): Unit = withContext(Dispatchers.IO) {
        if (!online()) {
            _notice.value = "Название изменено на устройстве: нет подключения, сервер не обновлён."
            return@withContext
        }
        val auth = session.snapshot().identityFor(accountId, generation)?.accessToken ?: return@withContext
        val request = try {
            session.client.newCall(
                renameChatRequest(session.baseUrl, serverId, title, auth),
            )
        } catch (_: IllegalArgumentException) {
            return@withContext
        }
        val watcher = cancelCallWithCoroutine(request)
        try {
            request.execute().use { response ->
                if (!response.isSuccessful) {
                    _notice.value = "Название изменено на устройстве, но сервер не подтвердил (HTTP ${response.code})."
                }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            _notice.value = "Название изменено на устройстве, но сервер не подтвердил."
        } finally {
            watcher.cancel()
        }
    }

    /**
     * Same pattern as the rating and rename syncs, keyed to the generation at which the local pin
     * was written.
     */
    private suspend fun syncPinnedWithServer(
        accountId: String,
        generationAtMutation: Long,
        serverId: String,
        pinned: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            if (!online()) {
                _notice.value = "Закрепление сохранено на устройстве: " +
                    "нет подключения, сервер не обновлён."
                return@withContext
            }
            val identity = session.snapshot().identityFor(accountId, generationAtMutation)
                ?: return@withContext
            val call = try {
                session.client.newCall(
                    pinChatRequest(
                        session.baseUrl,
                        serverId,
                        pinned,
                        identity.accessToken,
                    )
                )
            } catch (_: IllegalArgumentException) {
                // Local metadata remains intact.
                return@withContext
            }

            val cancelCall = cancelCallWithCoroutine(call)
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        _notice.value =
                            "Закрепление сохранено на устройстве, но сервер не подтвердил " +
                                "(HTTP ${response.code})."
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: IOException) {
                _notice.value =
                    "Закрепление сохранено на устройстве, но сервер не подтвердил."
            } finally {
                cancelCall.cancel()
            }
        }
    }

    /** Удалить чат локально вместе с файлами вложений. */
    suspend fun deleteChat(accountId: String, chatId: String): DeleteChatResult {
        val generation = session.generation()
        // The chat is looked up before the session check, so a missing chat reports NOT_FOUND even
        // when the session has changed.
        val chat = dao.getChat(accountId, chatId) ?: return DeleteChatResult.NOT_FOUND
        if (!session.isCurrent(accountId, generation)) {
            return DeleteChatResult.SESSION_CHANGED
        }
        // Attachment paths are read before the rows are deleted, because they cannot be read
        // afterwards.
        val availableAttachmentPaths = dao.chatAttachmentPaths(accountId, chatId)
        val deleted = commitGate.withCurrent(accountId, generation) {
            // Deletes only when the chat is idle. false means it is busy and nothing was removed.
            dao.deleteChatIfIdle(accountId, chatId)
        } ?: run {
            return DeleteChatResult.SESSION_CHANGED
        }
        if (!deleted) {
            // The chat is not idle, so it is kept as it is.
            return DeleteChatResult.BUSY
        }
        // Files are removed only after the rows are gone, and each deletion is best effort. A
        // failed file delete leaves an orphan file but does not change the result.
        for (path in availableAttachmentPaths) {
            runCatching { File(path).delete() }
        }
        return DeleteChatResult.DELETED
    }

    /** Снять уведомление об ошибке/факте синхронизации. */
    fun clearNotice() {
        _notice.value = null
    }

    /**
     * Кнопка «стоп». Либо снимает из очереди ещё не отправленный запрос,
     * либо просит отправителя остановить уже начатую генерацию.
     */
    suspend fun stopGeneration(accountId: String, chatId: String): StopResult {
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return StopResult.NOT_ACTIVE
        // A request still queued in the database is purged first. If nothing was queued, the
        // sender is asked to stop the generation already in flight for the chat.
        val purgedBeforeSend = commitGate.withCurrent(accountId, generation) {
            dao.stopQueuedChat(accountId, chatId)
        } ?: return StopResult.NOT_ACTIVE
        if (purgedBeforeSend) return StopResult.STOPPED_BEFORE_SEND
        // requestStop reports whether the sender had something to stop. false means no generation
        // was active.
        return if (sender.requestStop(chatId)) {
            StopResult.STOP_REQUESTED
        } else {
            StopResult.NOT_ACTIVE
        }
    }

    /** Сохранить выбор уровня. */
    suspend fun setReasoningLevel(accountId: String, level: String) {
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return
        // Writes only if the gate still accepts the generation. A changed session drops the choice
        // silently.
        commitGate.withCurrent(accountId, generation) {
            dao.setReasoningLevel(accountId, level)
        }
    }

    /** Keeps the model chosen in the composer in the account's preferences. */
    suspend fun setSelectedModel(accountId: String, modelId: String) {
        val generation = session.generation()
        // No isCurrent pre-check here: the gate alone decides. Missing preferences are created
        // with defaults before the model id is set.
        commitGate.withCurrent(accountId, generation) {
            database.withTransaction {
                val preferences = dao.getPreferences(accountId) ?: AccountPreferencesEntity(accountId)
                dao.putPreferences(preferences.copy(selectedModelId = modelId))
            }
        }
    }

    /** Закрыть предупреждение планировщика. */
    internal fun dismissSchedulingNotice(notice: SchedulingFailureNotice.Notice) {
        // Removes the given scheduling notice from the scheduling state shown to the UI.
        schedulingFailureNotice.dismiss(notice)
    }

    /**
     * Creates a new chat branching off the given assistant message on the server,
     * then refreshes the chat list and returns the local id of the new chat.
     */
    suspend fun branchFromAssistant(
        accountId: String,
        chatLocalId: String,
        assistantLocalId: String,
    ): BranchResult {
        val expected = session.snapshot()
        if (!session.isCurrent(accountId, expected.generation)) {
            return BranchResult.SessionChanged
        }
        if (!online()) {
            return BranchResult.Rejected("Нет подключения к серверу.")
        }
        // Local lookups and their user-facing refusals come before the token refresh, so these
        // cases make no network calls.
        val chat =
            dao.getChat(accountId, chatLocalId)
                ?: return BranchResult.Rejected("Чат не найден.")
        val chatServerId =
            chat.serverId
                ?: return BranchResult.Rejected("Чат ещё не сохранён на сервере.")
        val assistant =
            dao.getMessage(accountId, assistantLocalId)
                ?: return BranchResult.Rejected("Сообщение не найдено.")
        val assistantServerId =
            assistant.serverId
                ?: return BranchResult.Rejected("Ответ ещё не сохранён на сервере.")

        // Unauthenticated and SessionChanged both become SessionChanged. Other refresh failures
        // ask the user to retry.
        val auth = refreshForUi(expected)
        if (auth !is AuthResult.Authenticated) {
            return when (auth) {
                AuthResult.SessionChanged, AuthResult.Unauthenticated -> BranchResult.SessionChanged
                else -> BranchResult.Rejected("Не удалось обновить сессию. Повторите позже.")
            }
        }
        if (auth.identity.accountId != accountId) {
            return BranchResult.SessionChanged
        }
        val currentIdentity = session.snapshot().identityFor(accountId, expected.generation)
        if (currentIdentity == null) {
            return BranchResult.SessionChanged
        }

        val request =
            try {
                // Both server ids go into the path. A url that cannot be resolved or built is
                // refused before any call is made.
                val url =
                    requireNotNull(
                        session.baseUrl.resolve("chat/$chatServerId/messages/$assistantServerId/branch"),
                    )
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + currentIdentity.accessToken)
                    .header("Accept", "application/json")
                    .post(ByteArray(0).toRequestBody(null))
                    .build()
            } catch (e: IllegalArgumentException) {
                return BranchResult.Rejected("Некорректный адрес запроса.")
            }

        val call = session.client.newCall(request)
        // Cancels the call if the calling coroutine is cancelled while it is in flight.
        val job = cancelCallWithCoroutine(call)
        val newServerId =
            try {
                withContext(Dispatchers.IO) {
                    // The blocking call and the reading of the new chat's server id run on IO. A
                    // null id means the server did not report a new chat.
                    NewServerIdFetcher(call).fetch()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                // The POST may already have been sent, so its outcome is unknown.
                return BranchResult.Ambiguous
            } catch (e: IllegalArgumentException) {
                // A response that could not be parsed after the POST is treated like an IO error:
                // the branch may exist, so the outcome is ambiguous.
                return BranchResult.Ambiguous
            } finally {
                job.cancel()
            }

        if (newServerId == null) {
            // A missing id is blamed on a session change when the generation moved during the
            // call. Otherwise the user is asked to refresh the history.
            return if (!session.isCurrent(accountId, expected.generation)) {
                BranchResult.SessionChanged
            } else {
                BranchResult.Rejected("Не удалось создать ветку. Обновите историю чата.")
            }
        }

        // The branch exists on the server at this point; a failed refresh only asks
        // the user to reload the history.
        val syncResult =
            try {
                // Chats are synced so that the new branch gets a local row. It is then found by
                // the server id the POST returned.
                sync.syncChats(accountId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return BranchResult.Rejected("Ветка создана, но список чатов не обновился. Загрузите историю.")
            }
        if (syncResult !is SyncResult.Success) {
            return BranchResult.Rejected("Ветка создана, но список чатов не обновился. Загрузите историю.")
        }
        val branch =
            dao.getChatByServerId(accountId, newServerId)
                ?: return BranchResult.Rejected("Ветка создана, но не найдена локально. Загрузите историю.")
        return BranchResult.Success(branch.localId)
    }

    /** Request a server-side regeneration of an assistant message. */
    suspend fun regenerate(
        accountId: String,
        chatServerId: String,
        assistantServerId: String,
        modelId: String,
        reasoningLevel: String?
    ): RegenerateResult {
        // Asks the server to regenerate an assistant message after the same session and refresh
        // checks as branching. The local message is located by its server id before the request is
        // sent. A lost or unreadable response gives Ambiguous because the regeneration may have
        // started.
        val expectedSnapshot = session.snapshot()
        val generation = expectedSnapshot.generation
        if (!session.isCurrent(accountId, generation)) {
            return RegenerateResult.SessionChanged
        }
        if (!online()) {
            return RegenerateResult.Rejected("Нет подключения к серверу.")
        }
        val authResult = refreshForUi(expectedSnapshot)
        when (authResult) {
            is AuthResult.Authenticated -> {
                if (authResult.identity.accountId != accountId) {
                    return RegenerateResult.SessionChanged
                }
            }
            AuthResult.SessionChanged, AuthResult.Unauthenticated ->
                return RegenerateResult.SessionChanged
            else -> return RegenerateResult.Rejected(
                "Не удалось обновить сессию. Повторите позже."
            )
        }
        val freshSnap = session.snapshot()
        val currentIdentity = freshSnap.identityFor(accountId, generation)
            ?: return RegenerateResult.SessionChanged

        // Find the local id for this server id.
        val localMsg = dao.getMessageByServerId(accountId, assistantServerId)
        val localId = localMsg?.localId
            ?: return RegenerateResult.Rejected("Сообщение не найдено в локальной истории.")

        // Each call uses a new request_id, so a repeated tap sends a separate request.
        val bodyJson = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("model", modelId)
            .put("route_mode", "chat")
        // A null or blank reasoning level is left out of the body.
        if (!reasoningLevel.isNullOrBlank()) bodyJson.put("reasoning_level", reasoningLevel)
        val bodyStr = bodyJson.toString()

        val request = try {
            val builder = Request.Builder()
            val url = requireNotNull(
                session.baseUrl.resolve(
                    "chat/$chatServerId/messages/$assistantServerId/regenerate"
                )
            )
            builder
                .url(url)
                .header("Authorization", "Bearer ${currentIdentity.accessToken}")
                .header("Accept", "application/json")
                .post(bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } catch (e: IllegalArgumentException) {
            return RegenerateResult.Rejected("Некорректный адрес запроса.")
        }

        val call = session.client.newCall(request)
        val cancelJob = cancelCallWithCoroutine(call)
        return try {
            withContext(Dispatchers.IO) {
                // Reads the response and applies it to the local message id for the captured
                // generation. Its IO and parse errors are mapped to Ambiguous below.
                regenerateFromResponse(call, accountId, generation, localId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            RegenerateResult.Ambiguous
        } catch (e: IllegalArgumentException) {
            RegenerateResult.Ambiguous
        } finally {
            cancelJob.cancel()
        }
    }

    /**
     * Maps a regenerate HTTP status to a user message, e.g. 503 falls in 500..599 and reports the
     * server as unavailable, while 404 gives the generic text with the code.
     */
    internal fun regenerateError(code: Int): String = when (code) {
        409, 451 -> "Сервер не разрешил перегенерацию. Обновите историю чата."
        402 -> "Недостаточно средств на балансе. Пополните счёт или выберите другую модель."
        429 -> "Слишком много запросов. Попробуйте позже."
        403 -> "Запрос недоступен на вашем тарифе. Проверьте лимиты или выберите другую модель."
        in 500..599 -> "Сервер недоступен. Попробуйте позже."
        else -> "Не удалось перегенерировать ответ (HTTP $code)."
    }

    /** Import the server-side chats of the account through syncChats. */
    suspend fun importServerChats(accountId: String): SyncResult {
        val snap = session.snapshot()
        if (!session.isCurrent(accountId, snap.generation)) return SyncResult.SessionChanged
        if (!online()) return SyncResult.Unavailable
        when (val auth = refreshForUi(snap)) {
            is AuthResult.Authenticated -> if (auth.identity.accountId != accountId) return SyncResult.SessionChanged
            AuthResult.SessionChanged, AuthResult.Unauthenticated -> return SyncResult.SessionChanged
            else -> return SyncResult.Unavailable
        }
        // Sync runs only after the refresh confirmed the same account. Its result is returned
        // after a recovery attempt.
        val result = sync.syncChats(accountId)
        // Best effort: a failed recovery does not change the sync result.
        runCatching { recoverUnknown(accountId) }
        return result
    }

    // Checks the session, sends the diagram request and polls its status until it is
    // ready, failed or the polling deadline has passed.
    suspend fun generateDiagram(
        accountId: String,
        chatServerId: String,
        assistantServerId: String,
        description: String,
        context: String,
        blockIndex: Int,
        operationId: String,
    ): DiagramResult {
        val referenced = session.snapshot()
        val startGeneration = referenced.generation
        if (!session.isCurrent(accountId, startGeneration)) return DiagramResult.SessionChanged
        if (!online()) return DiagramResult.Rejected("Нет подключения к серверу.")
        when (val auth = refreshForUi(referenced)) {
            is AuthResult.Authenticated -> if (auth.identity.accountId != accountId) {
                return DiagramResult.SessionChanged
            }
            AuthResult.SessionChanged, AuthResult.Unauthenticated -> return DiagramResult.SessionChanged
            else -> return DiagramResult.Rejected("Не удалось обновить сессию. Повторите позже.")
        }
        val identity = session.snapshot().identityFor(accountId, startGeneration)
            ?: return DiagramResult.SessionChanged
        // Description and context are cut to 12 000 characters each. The block index is clamped to
        // 0..31, the same range rememberDiagram accepts.
        val body = JSONObject().apply {
            put("description", description.take(12_000))
            put("context", context.take(12_000))
            put("chat_id", chatServerId)
            put("message_id", assistantServerId)
            put("source_message_id", assistantServerId)
            put("block_index", blockIndex.coerceIn(0, 31))
            put("operation_id", operationId)
        }.toString()
        // Derived client with a 60 s read timeout and a 65 s limit per call, used for the initial
        // request and for every status poll.
        val client = session.client.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(65, TimeUnit.SECONDS)
            .build()
        val request = try {
            Request.Builder()
                .url(requireNotNull(session.baseUrl.resolve("diagram")))
                .header("Authorization", "Bearer ${identity.accessToken}")
                .header("Accept", "application/json")
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } catch (_: IllegalArgumentException) {
            return DiagramResult.Rejected("Некорректный адрес запроса.")
        }
        // The first response may already be final. Only Pending enters the polling loop.
        var wire = executeDiagramWire(request, client)
        // Polling stops 250 s after the first response, whatever the number of attempts.
        val pollingDeadline = System.currentTimeMillis() + 250_000L
        var attempt = 0
        while (wire is DiagramWire.Pending && System.currentTimeMillis() < pollingDeadline) {
            // The session is checked before each poll. The access token read at the start is
            // reused for every poll without a new refresh.
            if (!session.isCurrent(accountId, startGeneration)) return DiagramResult.SessionChanged
            // Backoff grows by 1.35 per attempt and is capped at 6 s: 1500, 2025, 2733, 3690, 4982
            // ms, then 6000 ms from the sixth wait onward, since the exponent stops at 6.
            delay(minOf(6_000L, (1_500L * 1.35.pow(attempt.coerceAtMost(6))).toLong()))
            attempt++
            wire = statusWire(identity.accessToken, operationId, client)
        }
        return when (wire) {
            is DiagramWire.Ready -> DiagramResult.Success(wire.diagram)
            // Still pending when the deadline passed, so the diagram may yet be built on the
            // server.
            DiagramWire.Pending -> DiagramResult.Ambiguous
            is DiagramWire.Failure -> wire.result
        }
    }

    // Stores the diagram spec under its block index in the message's diagram map, but only while
    // the account session that started the call is still the current one.
    suspend fun rememberDiagram(
        accountId: String,
        assistantLocalId: String,
        blockIndex: Int,
        spec: JSONObject,
    ): Boolean {
        // Only indices 0..31 are stored, the range generateDiagram clamps to. Others return false
        // without touching the database.
        if (blockIndex < 0 || blockIndex >= 32) return false
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) return false
        return commitGate.withCurrent(accountId, generation) {
            val entity = dao.getMessage(accountId, assistantLocalId) ?: return@withCurrent false
            // Merges a one-entry map keyed by the index as a string into the message's existing
            // diagram map, rather than replacing the whole map.
            val merged = mergeDiagramMaps(
                entity.diagramsJson,
                JSONObject().put(blockIndex.toString(), spec).toString(),
            )
            // True only if exactly one row was updated. A missing message or a null result from
            // the gate gives false.
            dao.setMessageDiagrams(accountId, assistantLocalId, merged) == 1
        } ?: false
    }

    /**
     * Polls the status of one diagram operation. The operation id is URL-encoded before it goes
     * into the path. A url that cannot be built becomes a Failure instead of an exception.
     */
    private suspend fun statusWire(accessToken: String, operationId: String, client: OkHttpClient): DiagramWire {
        val request = try {
            Request.Builder()
                .url(
                    requireNotNull(
                        session.baseUrl.resolve(
                            "diagram/operations/${URLEncoder.encode(operationId, Charsets.UTF_8.name())}",
                        ),
                    ),
                )
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .get()
                .build()
        } catch (_: IllegalArgumentException) {
            return DiagramWire.Failure(DiagramResult.Rejected("Некорректный адрес проверки чертежа."))
        }
        return executeDiagramWire(request, client)
    }

    /**
     * Maps a diagram HTTP status to a user message. 409 invites a retry and unlisted codes show
     * the number.
     */
    internal fun diagramError(status: Int) = when (status) {
        402 -> "Недостаточно средств на балансе. Пополните счёт или выберите другую модель."
        403 -> "Построение чертежа недоступно в выбранном режиме."
        404 -> "Сообщение недоступно для построения чертежа."
        409 -> "Построение прервано. Нажмите «Повторить», чтобы начать заново."
        422 -> "Не удалось построить чертёж по этому описанию."
        429 -> "Лимит построений исчерпан. Повторите позже."
        else -> "Сервер не построил чертёж (HTTP $status)."
    }

    /**
     * Final outcome of generateDiagram. Ambiguous means polling ran out while the server still
     * reported the diagram as pending.
     */
    sealed interface DiagramResult {
        data class Success(val diagram: JSONObject) : DiagramResult
        data object Ambiguous : DiagramResult
        data object SessionChanged : DiagramResult
        /**
         * withRegenerate defaults to false, and generateDiagram in this class never sets it.
         */
        data class Rejected(
            val message: String,
            val withRegenerate: Boolean = false,
        ) : DiagramResult
    }

    /**
     * One server answer while building a diagram. Failure already carries the final DiagramResult
     * to return.
     */
    internal sealed interface DiagramWire {
        data class Ready(val diagram: JSONObject) : DiagramWire
        data object Pending : DiagramWire
        data class Failure(val result: DiagramResult) : DiagramWire
    }

    /**
     * How a drain ended. EMPTY means nothing was left. FAILED means something was quarantined or a
     * send failed. DEFERRED_PHOTOS means uploads remained that were not tried. UNKNOWN means
     * unresolved send outcomes. UNAVAILABLE means a refresh failed for another reason, or kick
     * caught an exception.
     */
    enum class DrainResult {
        EMPTY,
        OFFLINE,
        UNAVAILABLE,
        DEFERRED_PHOTOS,
        UNAUTHENTICATED,
        SESSION_CHANGED,
        UNKNOWN,
        FAILED,
    }

    /**
     * Ambiguous means the POST may have reached the server, so a branch may exist without the
     * client knowing its id.
     */
    sealed interface BranchResult {
        data class Success(val localChatId: String) : BranchResult
        data object Ambiguous : BranchResult
        data object SessionChanged : BranchResult
        data class Rejected(val message: String) : BranchResult
    }

    /**
     * Outcome of deleteChat. BUSY means the chat had work in progress and was kept.
     */
    enum class DeleteChatResult {
        DELETED,
        NOT_FOUND,
        BUSY,
        SESSION_CHANGED,
    }

    /**
     * Server description of a photo uploaded by prepareAndUploadPhoto. enqueueUploadedPhoto copies
     * it into a complete attachment row and sends serverId in attachment_ids.
     */
    data class DraftPhotoUpload(
        val serverId: String,
        val localPath: String,
        val mimeType: String,
        val size: Long,
        val url: String?,
        val thumbUrl: String?,
    )

    // Outcome of a regenerate request.
    sealed interface RegenerateResult {
        /**
         * Returned by regenerateFromResponse when the regeneration was accepted and applied.
         */
        data object Success : RegenerateResult

        data class Rejected(val message: String) : RegenerateResult

        data object Ambiguous : RegenerateResult

        data object SessionChanged : RegenerateResult
    }

    // Outcome of a stop request.
    enum class StopResult {
        /**
         * The session changed, the gate refused, or nothing was queued and the sender had nothing
         * to stop.
         */
        NOT_ACTIVE,
        /**
         * The request was still queued and was purged, so nothing reached the server.
         */
        STOPPED_BEFORE_SEND,
        /**
         * A generation in flight was asked to stop. The stop itself completes in the sender.
         */
        STOP_REQUESTED,
    }

    companion object {
        private val openMutex = Mutex()
        /**
         * Read and written only while openMutex is held.
         */
        private var instance: UiChatCoordinator? = null

        /**
         * Matches any run of whitespace, which renameChat replaces with one space.
         */
        private val WHITESPACE = Regex("\\s+")

        // Creates the shared coordinator once; concurrent callers wait on the mutex.
        suspend fun open(context: Context): UiChatCoordinator = openMutex.withLock {
            instance?.let { return@withLock it }
            require("https://chat.service.example/api/v1/".isNotBlank()) {
                "Не задан BRANOZA_API_BASE_URL"
            }
            // Only the application context is kept, so the shared instance holds no activity.
            val appContext = context.applicationContext
            val session = AuthSession.open(appContext, "https://chat.service.example/api/v1/")
            val database = ChatDatabase.open(appContext)
            // The instance is stored only after the session and database both opened. If either
            // throws, nothing is stored, and the next open tries again.
            UiChatCoordinator(appContext, session, database).also { instance = it }
        }
    }
}
