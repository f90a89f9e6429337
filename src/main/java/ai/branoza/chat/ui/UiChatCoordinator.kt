package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.ChatRecovery
import ai.branoza.chat.data.api.ChatSender
import ai.branoza.chat.data.api.ChatSync
import ai.branoza.chat.data.api.PhotoUploader
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.media.PhotoPreparer
import ai.branoza.chat.outbox.SchedulingFailureNotice
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class UiChatCoordinator private constructor(
    private val context: Context,
    val session: AuthSession,
    val database: ChatDatabase,
) {
    @Volatile
    private var measuredUploadBitsPerSecond: Long? = null

    val dao: ChatDao = database.chatDao()

    private val authMutex = Mutex()

    internal val commitGate = SessionCommitGate(authMutex, session::snapshot)

    private val _streamStatus = MutableStateFlow<Map<String, String>>(emptyMap())
    val streamStatus: StateFlow<Map<String, String>> = _streamStatus.asStateFlow()

    private val sender = ChatSender(session, dao, commitGate) { assistantId, status ->
        _streamStatus.update {
            // A blank status removes the entry, so the map only holds assistants with a non-blank
            // status.
            if (status.isBlank()) {
                it - assistantId
            } else {
                it + (assistantId to status)
            }
        }
    }

    private val sync = ChatSync(session, database)

    private val recovery = ChatRecovery(session, dao, authMutex)

    // Remembers the measured upload speed, clamped to a sane range.
    private val uploader = PhotoUploader(
        session.baseUrl,
        session.client,
        session::identity,
        dao,
        commitGate,
    ) { bitsPerSecond ->
        measuredUploadBitsPerSecond = bitsPerSecond.coerceIn(16_000L, 400_000_000L)
    }

    private val photoPreparer = PhotoPreparer(context)

    private val drainMutex = Mutex()

    private val enqueueMutex = Mutex()

    private val recoveredAccounts: MutableSet<String> = LinkedHashSet()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Starts on construction; callers can await this Deferred before relying on prepared photo
     * files.
     */
    private val photoCleanup: Deferred<Unit> = scope.async(Dispatchers.IO) {
        photoPreparer.cleanupInterruptedPreparation()
    }

    private val _identity = MutableStateFlow<SessionIdentity>(session.identity())
    val identity: StateFlow<SessionIdentity> = _identity.asStateFlow()

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val schedulingFailureNotice = SchedulingFailureNotice()
    internal val schedulingNotice: StateFlow<SchedulingFailureNotice.Notice> = schedulingFailureNotice.notice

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
        // Every later session check compares against this generation.
        val startGeneration = referenced.generation
        if (!session.isCurrent(accountId, startGeneration)) return DiagramResult.SessionChanged
        if (!online()) return DiagramResult.Rejected("Нет подключения к серверу.")
        when (val auth = refreshForUi(referenced)) {
            is AuthResult.Authenticated -> if (auth.identity.accountId != accountId) {
                return DiagramResult.SessionChanged
            }
            // A signed-out session is reported the same way as a switched one.
            AuthResult.SessionChanged, AuthResult.Unauthenticated -> return DiagramResult.SessionChanged
            else -> return DiagramResult.Rejected("Не удалось обновить сессию. Повторите позже.")
        }
        // Re-read after the refresh and bound to the starting generation, so a session switch
        // during the refresh gives SessionChanged instead of another account's token.
        val identity = session.snapshot().identityFor(accountId, startGeneration)
            ?: return DiagramResult.SessionChanged
        val body = JSONObject().apply {
            put("description", description.take(12_000))
            put("context", context.take(12_000))
            put("chat_id", chatServerId)
            put("message_id", assistantServerId)
            put("source_message_id", assistantServerId)
            // Out-of-range indexes are clamped, e.g. 40 becomes 31 and -1 becomes 0.
            put("block_index", blockIndex.coerceIn(0, 31))
            put("operation_id", operationId)
        }.toString()
        // The call timeout is longer than the read timeout, so the read timeout fails first on a
        // stalled response.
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
            // requireNotNull throws IllegalArgumentException when resolve returns null, so an
            // unresolvable URL also ends here.
            return DiagramResult.Rejected("Некорректный адрес запроса.")
        }
        var wire = executeDiagramWire(request, client)
        // The 250 s polling budget starts after the first response, not when the request was sent.
        val pollingDeadline = System.currentTimeMillis() + 250_000L
        var attempt = 0
        while (wire is DiagramWire.Pending && System.currentTimeMillis() < pollingDeadline) {
            // Checked on every poll so a session switch stops polling before the next wait.
            if (!session.isCurrent(accountId, startGeneration)) return DiagramResult.SessionChanged
            // Backoff grows by 1.35 per attempt from 1.5 s: 1500, 2025, 2733, 3690, 4982 ms, then
            // 6725 is capped to 6000 ms. The exponent stops at 6, so the cap holds from the fifth
            // wait on.
            delay(minOf(6_000L, (1_500L * 1.35.pow(attempt.coerceAtMost(6))).toLong()))
            attempt++
            wire = statusWire(identity.accessToken, operationId, client)
        }
        return when (wire) {
            is DiagramWire.Ready -> DiagramResult.Success(wire.diagram)
            // Still pending at the deadline means the outcome is unknown, not failed, so it maps
            // to Ambiguous.
            DiagramWire.Pending -> DiagramResult.Ambiguous
            is DiagramWire.Failure -> wire.result
        }
    }

    companion object {
        private var instance: UiChatCoordinator? = null

        private val WHITESPACE = Regex("\\s+")

        private val openMutex = Mutex()
    }
}
