package ai.branoza.chat.data.api

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.OutboxEntity
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import java.io.IOException
import kotlin.jvm.internal.Ref
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.ui.SendTimingRecorder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

/** Wraps this body so OkHttp treats it as one-shot and never retransmits it. */
internal fun RequestBody.singleAttempt(): RequestBody = object : RequestBody() {
    override fun contentType() = this@singleAttempt.contentType()

    override fun contentLength() = this@singleAttempt.contentLength()

    override fun writeTo(sink: BufferedSink) = this@singleAttempt.writeTo(sink)

    // One-shot bodies are not replayed by OkHttp on retry, so a chat message cannot be posted
    // twice by a transparent retry.
    override fun isOneShot() = true
}

/**
 * The payload is posted once, and the response is requested as a server-sent event stream.
 */
internal fun buildChatSendRequest(
    url: HttpUrl,
    token: String,
    payload: String,
): Request =
    Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .header("Accept", "text/event-stream")
        .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()).singleAttempt())
        .build()

/**
 * Sends the next queued outbox operation and streams the reply into the local database.
 * A running send can be stopped per chat through [requestStop].
 */
class ChatSender(
    internal val session: AuthSession,
    internal val dao: ChatDao,
    internal val commitGate: SessionCommitGate,
    internal val timings: SendTimingRecorder? = null,
    internal val onModelStatus: (chatLocalId: String, phase: String) -> Unit = { _, _ -> },
) {
    /** The stream client: the session's client with longer read and call timeouts. */
    internal val streamClient: OkHttpClient =
        session.client.newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.MINUTES)
            .callTimeout(30, TimeUnit.MINUTES)
            .build()
    internal val lock = Mutex()
    // These four fields are read and written under activeLock in requestStop and stopRequested.
    internal var activeCall: Call? = null
    internal var activeChatLocalId: String? = null
    internal var activeRequestId: String? = null
    internal var stopRequestId: String? = null
    // A plain monitor rather than the Mutex, so the non-suspending requestStop can take it from
    // any thread.
    internal val activeLock = Any()

    // STREAM_WRITE_INTERVAL_NS of 200_000_000 ns is 200 ms.
    internal companion object {
        /** Nanoseconds between local stream-progress writes. */
        private const val STREAM_WRITE_INTERVAL_NS = 200_000_000L
    }

    // Returns true only when a send is running for this chat. The stop is tied to that send's
    // request id, so a later send is not treated as stopped.
    fun requestStop(chatLocalId: String): Boolean =
        synchronized(activeLock) {
            // No send is running, so there is nothing to stop.
            val requestId = activeRequestId ?: return false
            if (activeChatLocalId != chatLocalId) return false
            // Recorded before cancelling, so the failure the cancel causes is reported as Stopped
            // rather than as an error.
            stopRequestId = requestId
            // Cancelling the OkHttp call makes a blocked stream read fail with an IOException.
            activeCall?.cancel()
            true
        }

    internal fun stopRequested(requestId: String?): Boolean =
        synchronized(activeLock) { stopRequestId == requestId }

    // The result is Stopped only when the recorded stop matches this request id. Otherwise the
    // fallback is returned.
    internal fun stoppedOr(requestId: String?, fallback: SendResult): SendResult =
        if (stopRequested(requestId)) SendResult.Stopped else fallback

    /**
     * Writes a stopped terminal. NonCancellable so the write completes even when the caller is
     * itself being cancelled.
     */
    internal suspend fun finishStopped(operation: OutboxEntity, reducer: ChatStreamReducer) {
        withContext(NonCancellable) { dao.finishStoppedOperation(operation, reducer.content, reducer.reasoning) }
    }

    // Runs on Dispatchers.IO so blocking work in sendNextBody stays off the caller's thread.
    suspend fun sendNext(accountId: String, generation: Long): SendResult =
        withContext(Dispatchers.IO) { sendNextBody(accountId, generation) }

    /**
     * Sends the oldest due queued operation and streams its reply into the local rows. The payload
     * is posted to chat/completions; the server's chat and user message ids arrive as the
     * X-Chat-Id and X-User-Message-Id response headers, the assistant's id in the terminal frame.
     * A stream that ends without a terminal frame leaves the operation unknown for recovery.
     */
    private suspend fun sendNextBody(accountId: String, generation: Long): SendResult { lock.withLock {
        val token = session.snapshot().identityFor(accountId, generation)?.accessToken
            ?: return SendResult.SessionChanged
        val operation = dao.nextQueued(accountId, System.currentTimeMillis()) ?: return SendResult.Empty
        // A payload that is no JSON object for this request is never sent.
        val valid = try {
            JSONObject(operation.payloadJson).optString("request_id") == operation.requestId
        } catch (_: JSONException) {
            false
        }
        if (!valid) return if (rejectInvalid(operation)) SendResult.Finished(failed = true) else SendResult.Empty
        val claim = DurableSendClaim()
        commitGate.withCurrent(accountId, generation) { acquireQueued(claim, accountId, operation) }
            ?: return SendResult.SessionChanged
        if (!claim.acquired) return SendResult.Empty
        // The round's timings are keyed by the operation's creation time, which its user message
        // shares; each stage is recorded before the rows that show it are written.
        val round = operation.createdAt
        timings?.start(round)

        val reducer = ChatStreamReducer()
        val url = requireNotNull(session.baseUrl.resolve("chat/completions"))
        val call = streamClient.newCall(buildChatSendRequest(url, token, operation.payloadJson))
        synchronized(activeLock) {
            activeCall = call
            activeChatLocalId = operation.chatLocalId
            activeRequestId = operation.requestId
        }
        val cancellation = cancelCallWithCoroutine(call)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("Chat send refused: ${response.code}")
                timings?.committed(round)
                commitGate.withCurrent(accountId, generation) {
                    recordAcknowledged(
                        accountId,
                        operation,
                        parseUuid(response.header("X-Chat-Id")),
                        parseUuid(response.header("X-User-Message-Id")),
                    )
                } ?: throw IOException("Session changed")
                val job = coroutineContext[Job]
                val gate = StreamWriteGate(STREAM_WRITE_INTERVAL_NS)
                var statusRevision = 0L
                SseParser().parse(requireNotNull(response.body).byteStream()) { event ->
                    reducer.accept(event)
                    if (reducer.statusRevision != statusRevision) {
                        statusRevision = reducer.statusRevision
                        onModelStatus(operation.assistantMessageLocalId, reducer.statusText.orEmpty())
                    }
                    val revision = reducer.contentRevision + reducer.reasoningRevision
                    if (reducer.contentRevision > 0) timings?.firstToken(round)
                    if (reducer.outcome == StreamOutcome.InProgress && gate.shouldWrite(revision, System.nanoTime())) {
                        sseCommit(job) { commitWrite(accountId, generation, operation, reducer) }
                    }
                }
            }
        } catch (_: IOException) {
            // Settled below from what arrived: a terminal frame, a stop, or an unknown outcome.
        } catch (_: IllegalStateException) {
            // A stream write the DAO refused ends the stream the same way.
        } finally {
            cancellation.cancel()
            synchronized(activeLock) {
                activeCall = null
                activeChatLocalId = null
                activeRequestId = null
            }
            onModelStatus(operation.assistantMessageLocalId, "")
        }

        val terminal = reducer.outcome as? StreamOutcome.Terminal
        timings?.finished(
            round,
            when {
                terminal != null -> if (terminal.failed) "failed" else "succeeded"
                stopRequested(operation.requestId) -> "stopped"
                else -> "unknown"
            },
        )
        if (terminal != null) {
            val committed = Ref.BooleanRef()
            commitGate.withCurrent(accountId, generation) {
                completeAssistant(accountId, operation, terminal, reducer, committed)
            }
            if (committed.element) return SendResult.Finished(terminal.failed)
        }
        finishSend(accountId, generation, operation, reducer)
        return stoppedOr(operation.requestId, SendResult.Unknown)
    } }

    /** Canonical lowercase uuid, or null when the value is missing or malformed. */
    internal fun parseUuid(value: String?): String? =
        if (value == null) null
        else try { UUID.fromString(value).toString() } catch (e: IllegalArgumentException) { null }
}

/**
 * Returns true whenever acquire returns without throwing.
 */
internal suspend fun ChatSender.acquireQueued(
    claim: DurableSendClaim,
    accountId: String,
    operation: OutboxEntity,
): Boolean {
    claim.acquire { claimQueuedRow(accountId, operation) }
    return true
}

/**
 * Passes the request id and payload to the DAO. The Int result is handed to claim.acquire.
 */
internal suspend fun ChatSender.claimQueuedRow(
    accountId: String,
    operation: OutboxEntity,
): Int = dao.claimQueued(accountId, operation.requestId, operation.payloadJson)

/** Writes the stream progress only while the session is still current; a changed session fails the write. */
internal suspend fun ChatSender.commitWrite(
    accountId: String,
    generation: Long,
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
) {
    // A null from withCurrent means the session is no longer current. The write is then reported
    // as an IOException.
    val written = commitGate.withCurrent(accountId, generation) { updateStreamOperation(operation, reducer) }
        ?: throw IOException("Session changed")
    // Throws IllegalStateException when the DAO reports the stream row was not updated.
    check(written)
}

/**
 * Returns the DAO result unchanged. commitWrite treats false as an error.
 */
internal suspend fun ChatSender.updateStreamOperation(
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
): Boolean = dao.updateOperationStream(operation, reducer.content, reducer.reasoning)

/** Returns false when the assistant row is missing. */
internal suspend fun ChatSender.completeAssistant(
    accountId: String,
    operation: OutboxEntity,
    terminal: StreamOutcome.Terminal,
    reducer: ChatStreamReducer,
    committed: Ref.BooleanRef,
): Boolean {
    // A missing assistant row means nothing is written and committed stays false.
    val assistant = dao.getMessage(accountId, operation.assistantMessageLocalId) ?: return false
    // Any terminal not flagged failed is stored as succeeded.
    val terminalState =
        if (terminal.failed) "failed" else "succeeded"
    // NonCancellable so the terminal write completes even while this caller is being cancelled.
    withContext(NonCancellable) { finishAssistant(operation, terminal, reducer, assistant, terminalState, committed) }
    return true
}

internal suspend fun ChatSender.finishAssistant(
    operation: OutboxEntity,
    terminal: StreamOutcome.Terminal,
    reducer: ChatStreamReducer,
    assistant: MessageEntity,
    state: String,
    committed: Ref.BooleanRef,
) {
    // The terminal row takes content, reasoning and error from the reducer and the server id from
    // the terminal.
    val assistantRow = assistant.copy(
        serverId = terminal.assistantMessageId,
        content = reducer.content,
        status = state,
        error = reducer.errorMessage,
        reasoning = reducer.reasoning,
    )
    dao.finishOperation(operation, assistantRow, state)
    // Set only after finishOperation returns. If the write throws, this stays false, so the caller
    // can tell the terminal was not stored.
    committed.element = true
}

/** A stopped send keeps its partial reply; otherwise the operation is marked unknown. */
internal suspend fun ChatSender.finishSend(
    accountId: String,
    generation: Long,
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
) {
    // Checked first, so a stopped send keeps its partial reply whatever the session state.
    if (stopRequested(operation.requestId)) { dao.finishStoppedOperation(operation, reducer.content, reducer.reasoning); return }
    val visible = commitGate.withCurrent(accountId, generation) { markCurrentUnknown(operation, reducer) }
    // The session changed, so the operation is still marked unknown but no content is written.
    if (visible != true) dao.markOperationUnknown(operation, null)
}

/**
 * Always returns true, so a non-null withCurrent result shows this ran under the current session.
 */
internal suspend fun ChatSender.markCurrentUnknown(
    operation: OutboxEntity,
    reducer: ChatStreamReducer,
): Boolean {
    dao.markOperationUnknown(operation, reducer.content)
    return true
}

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
        userMessage.copy(serverId = acknowledgedUserMessageId, status = "sent"),
    )
    return true
}

/**
 * Returns the DAO's Boolean unchanged.
 */
internal suspend fun ChatSender.rejectInvalid(operation: OutboxEntity): Boolean =
    dao.rejectInvalidQueued(operation)
