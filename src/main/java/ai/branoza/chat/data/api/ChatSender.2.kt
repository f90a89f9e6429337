package ai.branoza.chat.data.api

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

/**
 * Sends the next queued outbox operation and streams the reply into the local database.
 * A running send can be stopped per chat through [requestStop].
 */
class ChatSender(
    internal val session: AuthSession,
    internal val dao: ChatDao,
    internal val commitGate: SessionCommitGate,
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

    /** Canonical lowercase uuid, or null when the value is missing or malformed. */
    internal fun parseUuid(value: String?): String? =
        if (value == null) null
        else try { UUID.fromString(value).toString() } catch (e: IllegalArgumentException) { null }
}
