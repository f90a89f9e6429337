/*
 * Streams microphone speech to a recognition server over a WebSocket and reports live and final
 * transcripts through the constructor callbacks. start checks permission and HTTPS, opens an
 * AudioRecord, and starts a capture thread that fills audioQueue with 20 ms PCM frames and a
 * sender thread that drains it at real-time pace once the server has sent Ready. Meanwhile a
 * coroutine fetches the identity, builds the start frame and opens the socket, whose Listener
 * passes parsed messages to handle. stop ends capture, lets the sender send the stop frame after
 * the backlog, then waits for Complete under a deadline on the main looper. Each session gets a
 * fresh sessionId, and teardown bumps it again, so threads, timers and sockets of an earlier
 * session fail current() and do nothing; user callbacks always run on the main thread.
 */
package ai.branoza.chat.data.api

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/** Upper bound on the word overlap checked by [appendRecognized]. */
private const val MAX_OVERLAP_WORDS = 64
private val WHITESPACE = Regex("\\s+")

/** Append a block of text to the composer draft, inserting a single space unless
 * the existing text already ends in whitespace. */
fun appendVoiceText(base: String, text: String): String {
    // A blank block returns `base` unchanged, so no trailing space is added.
    if (text.isBlank()) return base
    // Compare the *last character*, not `endsWith(" ")`: a draft can end in a tab,
    // newline, or NBSP, and a space-only check would leave that whitespace plus the
    // inserted space — a stray double-space.
    return when {
        base.isEmpty() || base.last().isWhitespace() -> base + text
        else -> "$base $text"
    }
}

/**
 * Appends the finalized `recognized` transcript to `base`, skipping the longest
 * (case-insensitive) word-overlap between the end of `base` and the start of
 * `recognized`, so text already present is not duplicated.
 */
fun appendRecognized(base: String, recognized: String): String {
    val incoming = recognized.trim()
    if (incoming.isEmpty()) return base

    val baseWords = base.trim().split(WHITESPACE)
    val incomingWords = incoming.split(WHITESPACE)
    // Trimming and splitting a blank `base` yields one empty word, not an empty list.
    if (baseWords == listOf("")) return appendVoiceText(base, incoming)

    // Trailing word-overlap between `base` and `incoming`, bounded by
    // `MAX_OVERLAP_WORDS`.
    val maxK = minOf(baseWords.size, incomingWords.size, MAX_OVERLAP_WORDS)
    var overlap = 0
    // Tries the largest k first, so the longest overlap wins. Base "hello there" plus "There you
    // go" gives overlap 1 and appends "you go".
    for (k in maxK downTo 1) {
        val baseSuffix = baseWords.subList(baseWords.size - k, baseWords.size)
        val incomingPrefix = incomingWords.subList(0, k)
        if (baseSuffix.indices.all { baseSuffix[it].equals(incomingPrefix[it], ignoreCase = true) }) {
            overlap = k
            break
        }
    }

    // Incoming words are rejoined with single spaces. If every word overlaps, the empty result
    // leaves `base` unchanged.
    return appendVoiceText(base, incomingWords.drop(overlap).joinToString(" "))
}

/** Composer preview text = stable base + committed hypothesis + in-flight partial,
 * spaced by `appendVoiceText`. */
fun voiceDraftText(base: String, committed: String, partial: String): String {
    // An empty `committed` leaves `base` as is.
    val withCommitted = appendVoiceText(base, committed)
    if (partial.isEmpty()) return withCommitted
    // Insert a space between the committed prefix and the partial only when the
    // committed prefix doesn't already end in whitespace and the partial doesn't
    // start with one. Otherwise a committed prefix ending in a tab/NBSP (which
    // `appendVoiceText` leaves untouched) immediately followed by a partial would
    // concatenate with no space; conversely unconditionally adding " " would
    // double-space a partial that itself starts with whitespace.
    val needsSep = withCommitted.isNotEmpty() &&
        !withCommitted.last().isWhitespace() &&
        !partial.first().isWhitespace()
    return withCommitted + (if (needsSep) " " else "") + partial
}

/**
 * One instance serves many sessions one after another, but only one at a time, until release
 * closes it for good.
 */
internal class VoiceStream(
    context: Context,
    client: OkHttpClient,
    private val apiBaseUrl: HttpUrl,
    private val languageHint: String? = "ru",
    private val quality: String = "fast",
    private val onState: (VoiceRecorderState) -> Unit,
    private val onText: (committed: String, partial: String) -> Unit,
    private val onComplete: (String) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onLevel: (Float) -> Unit = {},
) {
    private val appContext = context.applicationContext

    // A read timeout of zero disables it, so the socket is not dropped while the server stays
    // silent during a long recording or recognition.
    private val socketClient = client.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    // Posts the deadlines, state changes and user callbacks to the main thread.
    private val main = Handler(Looper.getMainLooper())

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Bounded to MAX_QUEUED_FRAMES; offer drops the oldest frame when full instead of blocking the
    // capture thread.
    private val audioQueue = LinkedBlockingDeque<ByteArray>(MAX_QUEUED_FRAMES)

    // Guards the sessionActive check-and-set and the acceptedBytes counter, which several threads
    // touch.
    private val lock = Any()

    // Armed by stop and sendStop; if Complete has not arrived in time it ends the session with a
    // failure.
    private val stopDeadline = Runnable {
        failSession(
            message = "Сервер не успел распознать речь.",
        )
    }

    val recorderState: VoiceRecorderState
        get() = state

    @Volatile
    private var state = VoiceRecorderState.IDLE

    // Pending connect deadline of the latest attempt, cancelled when Ready arrives or on teardown.
    @Volatile
    private var connectTimeout: Runnable? = null

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var recorder: AudioRecord? = null

    @Volatile
    private var sessionActive = false

    // Incremented on start and on teardown; every thread, timer and Listener captures its value
    // and compares it through current().
    @Volatile
    private var sessionId = 0

    // Counts connect calls, so a connect deadline from a retried attempt cannot fire against the
    // newer attempt.
    @Volatile
    private var socketAttempt = 0

    @Volatile
    private var serverReady = false

    @Volatile
    private var completed = false

    // Allows exactly one reconnect per session, and only before the server is ready.
    @Volatile
    private var retried = false

    // Set when stop was requested; the sender then sends the stop frame once the queue is empty.
    @Volatile
    private var captureStopped = false

    // Set by stopCapture so the capture loop exits and ignores the read error caused by releasing
    // the recorder.
    @Volatile
    private var captureClosed = false

    @Volatile
    private var stopSent = false

    // Set by release; after that start returns at once.
    @Volatile
    private var closed = false

    private var captureThread: Thread? = null

    private var senderThread: Thread? = null

    // Zero until Ready arrives, which means no byte limit; afterwards the number of PCM bytes the
    // session may send.
    @Volatile
    private var maxAudioBytes = 0L

    @Volatile
    private var acceptedBytes = 0L

    // Server-provided wait for the final result, used to size the stop deadline.
    @Volatile
    private var finalTimeoutMs = DEFAULT_FINAL_TIMEOUT_MS

    // Built in connect and held until Listener.onOpen sends it, then cleared.
    @Volatile
    private var startFrame: String? = null

    @Volatile
    internal var identityProvider: (suspend () -> SessionIdentity)? = null

    var baseText: String = ""
        private set

    // Highest transcript revision delivered; -1 lets revision 0 through.
    private var lastRevision = -1

    fun start(
        baseText: String,
        identity: suspend () -> SessionIdentity,
    ) {
        // A released stream never starts again.
        if (closed) return

        // Test-and-set under the lock, so of two concurrent starts only one proceeds; the other
        // returns without any callback.
        val startedSession = synchronized(lock) {
            if (sessionActive) return
            sessionActive = true
            sessionId++
            sessionId
        }

        this.baseText = baseText
        // Runs after sessionActive is set, clearing flags left by the previous session.
        resetSessionState()
        this.identityProvider = identity

        if (!hasMicrophonePermission()) {
            failSession(PERMISSION_DENIED)
            return
        }

        if (!apiBaseUrl.isHttps) {
            failSession(
                message = "Для голосового ввода требуется защищённое соединение.",
            )
            return
        }

        // Capture starts before the socket exists; frames pile up in the queue and the sender only
        // begins once Ready arrives.
        if (!startCapture(startedSession)) return

        emitState(VoiceRecorderState.CONNECTING)
        connect(startedSession)
    }

    fun stop() {
        // Repeated stop calls and calls outside a session are ignored.
        if (!sessionActive || captureStopped) return

        captureStopped = true
        stopCapture()
        emitState(VoiceRecorderState.FINISHING)
        // Before Ready the server's final timeout is unknown, so a 20 s deadline covers
        // connecting; once ready it is, for example, 120000 + 5000 = 125000 ms.
        armStopDeadline(
            if (serverReady) finalTimeoutMs + FINAL_GRACE_MS
            else BEFORE_READY_STOP_MS,
        )
        // With frames still queued the stop frame waits for the sender loop, which sends it after
        // the last frame.
        if (serverReady && audioQueue.isEmpty()) sendStop()
    }

    // Ends the session without onFailure or onComplete; the cancel frame is sent only if the
    // server already accepted the start frame.
    fun cancel() {
        if (!sessionActive) return

        val activeSocket = socket
        if (activeSocket != null && serverReady) {
            runCatching { activeSocket.send(VoiceProtocol.cancelFrame()) }
        }

        teardown()
        emitState(VoiceRecorderState.IDLE)
    }

    // Like cancel, but also cancels the coroutine scope and marks the instance closed, so it
    // cannot be reused.
    fun release() {
        if (closed) return

        closed = true

        val activeSocket = socket
        if (activeSocket != null && serverReady) {
            runCatching { activeSocket.send(VoiceProtocol.cancelFrame()) }
        }

        teardown()
        scope.cancel()
        emitState(VoiceRecorderState.IDLE)
    }

    private fun resetSessionState() {
        completed = false
        serverReady = false
        captureStopped = false
        captureClosed = false
        stopSent = false
        retried = false
        socket = null
        recorder = null
        startFrame = null
        maxAudioBytes = 0L
        acceptedBytes = 0L
        finalTimeoutMs = DEFAULT_FINAL_TIMEOUT_MS
        lastRevision = -1
        audioQueue.clear()
    }

    private fun hasMicrophonePermission(): Boolean =
        androidx.core.content.ContextCompat.checkSelfPermission(
            appContext,
            android.Manifest.permission.RECORD_AUDIO,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

    // True only for the running session of an open stream; everything asynchronous checks this
    // before acting.
    private fun current(session: Int): Boolean = !closed && sessionActive && session == sessionId

    private fun connect(session: Int) {
        // The deadline below captures this attempt number and fires only if no later attempt
        // replaced it and Ready has not come.
        val attempt = ++socketAttempt

        val timeout = Runnable {
            if (
                current(session) &&
                attempt == socketAttempt &&
                !serverReady
            ) {
                connectionLost(session)
            }
        }

        main.postDelayed(timeout, CONNECT_DEADLINE_MS)
        connectTimeout = timeout

        // Identity lookup and socket creation run off the main thread on the IO scope.
        scope.launch {
            val identity = try {
                // The identity lookup shares the 20 s connect budget; a timeout or any exception
                // leaves identity null and the session fails as expired.
                withTimeoutOrNull(CONNECT_DEADLINE_MS) {
                    identityProvider?.invoke()
                }
            } catch (cancelled: CancellationException) {
                // Cancellation must propagate to stop the coroutine, not be turned into a missing
                // identity.
                throw cancelled
            } catch (error: Exception) {
                null
            }

            // The session may have been stopped or cancelled while the identity was loading.
            if (!current(session)) return@launch

            val accessToken = identity?.accessToken.orEmpty()
            if (accessToken.isBlank()) {
                failSession(
                    message = "Сессия истекла. Войдите снова.",
                )
                return@launch
            }

            val frame = try {
                VoiceProtocol.startFrame(
                    token = accessToken,
                    languageHint = languageHint,
                    quality = quality,
                )
            } catch (error: VoiceProtocolException) {
                failSession(message = "Не удалось начать голосовой ввод.")
                return@launch
            }

            startFrame = frame

            val request = try {
                Request.Builder()
                    .url(socketUrl())
                    .header("Origin", apiOrigin())
                    .build()
            } catch (error: IllegalArgumentException) {
                failSession(
                    message = "Не удалось начать голосовой ввод.",
                )
                return@launch
            }

            try {
                // The Listener captures the session id, so its callbacks go quiet once this
                // session ends.
                socket = socketClient.newWebSocket(
                    request,
                    Listener(session),
                )
            } catch (error: Exception) {
                connectionLost(session)
            }
        }
    }

    private fun socketUrl(): String {
        val endpoint = requireNotNull(
            apiBaseUrl.resolve("ws/voice"),
        ) { "voice socket outside API" }

        val port = if (apiBaseUrl.port == HttpUrl.defaultPort(apiBaseUrl.scheme)) {
            ""
        } else {
            ":${apiBaseUrl.port}"
        }

        return "wss://${apiBaseUrl.host}$port${endpoint.encodedPath}"
    }

    // The Origin header sent with the socket request; the port is omitted only when it is 443.
    private fun apiOrigin(): String {
        val defaultPort = 443
        val port = if (apiBaseUrl.port == defaultPort) {
            ""
        } else {
            ":${apiBaseUrl.port}"
        }

        return "https://${apiBaseUrl.host}$port"
    }

    private fun handle(
        session: Int,
        message: VoiceMessage,
    ) {
        if (!current(session)) return

        when (message) {
            VoiceMessage.Loading -> Unit

            is VoiceMessage.Ready -> {
                // A second Ready is treated as a protocol violation and fails the session.
                if (serverReady) {
                    failSession(
                        message = "Нарушение протокола голосового ввода.",
                        markStreamUnavailable = true,
                    )
                    return
                }

                serverReady = true
                connectTimeout?.let(main::removeCallbacks)
                connectTimeout = null
                // The session limit is the smaller of 180 s and the server's limit, in bytes; a 60
                // s server limit gives 60 × 32000 = 1920000 bytes, about 3000 frames.
                maxAudioBytes = minOf(
                    MAX_SESSION_SECONDS,
                    message.maxDurationSeconds,
                ) * BYTES_PER_SECOND
                // Clamped to 1 s to 10 min: 30 gives 30000 ms, 0 becomes 1000 ms, 700 becomes
                // 600000 ms.
                finalTimeoutMs = (message.finalTimeoutSeconds * 1_000)
                    .toLong()
                    .coerceIn(1_000L, MAX_FINAL_TIMEOUT_MS)

                // If the user stopped before Ready, the short pre-ready deadline is replaced by
                // the full final timeout.
                if (captureStopped) {
                    armStopDeadline(finalTimeoutMs + FINAL_GRACE_MS)
                } else {
                    emitState(VoiceRecorderState.RECORDING)
                }
            }

            is VoiceMessage.Transcript -> {
                if (!serverReady) {
                    failSession(
                        message = "Нарушение протокола голосового ввода.",
                        markStreamUnavailable = true,
                    )
                    return
                }

                // Out-of-order or repeated revisions are dropped: after revision 3, a late
                // revision 2 is ignored.
                if (message.revision <= lastRevision) return

                lastRevision = message.revision
                deliver {
                    onText(message.committed, message.partial)
                }
            }

            is VoiceMessage.Complete -> {
                // Complete is only valid after Ready and after the client sent its stop frame.
                if (!serverReady || !stopSent) {
                    failSession(
                        message = "Нарушение протокола голосового ввода.",
                        markStreamUnavailable = true,
                    )
                    return
                }

                // Set before teardown so the socket close that follows is not reported by
                // connectionLost as a failure.
                completed = true
                teardown()

                deliver {
                    onComplete(message.text)
                }

                emitState(VoiceRecorderState.IDLE)
            }

            is VoiceMessage.Error -> {
                // Server error codes listed in SERVER_UNAVAILABLE_CODES also mark voice input as
                // unavailable.
                failSession(
                    message = serverFailure(message.code),
                    markStreamUnavailable = message.code in SERVER_UNAVAILABLE_CODES,
                )
            }
        }
    }

    // Called for socket close, failure, send errors and the connect deadline; stale sessions and
    // completed ones are ignored.
    private fun connectionLost(session: Int) {
        if (!current(session) || completed) return

        // One silent reconnect is allowed before Ready; after Ready, or on a second loss, the
        // session fails.
        if (!serverReady && !retried) {
            retried = true
            closeSocket()
            // A fresh socket may number transcripts from the start again.
            lastRevision = -1
            connect(session)
            return
        }

        failSession(
            message = "Соединение с сервером распознавания прервано.",
            markStreamUnavailable = true,
        )
    }

    private fun closeSocket() {
        val current = socket
        socket = null

        if (current != null) {
            try {
                // Normal closure code 1000; if close throws, cancel drops the connection at once.
                current.close(
                    1000,
                    null,
                )
            } catch (error: Exception) {
                current.cancel()
            }
        }
    }

    // Returns false after already reporting the failure, so start only has to return.
    private fun startCapture(session: Int): Boolean {
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )

        if (minimum <= 0) {
            failSession("Не удалось запустить запись.")
            return false
        }

        // At least twice the platform minimum and never below eight 640-byte frames; a minimum of
        // 1280 gives max(2560, 5120) = 5120 bytes.
        val bufferSize = maxOf(minimum * 2, FRAME_BYTES * 8)

        val newRecorder = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
            )
        } catch (permission: SecurityException) {
            failSession(PERMISSION_DENIED)
            return false
        } catch (error: Exception) {
            failSession("Не удалось запустить запись.")
            return false
        }

        // A recorder that failed to initialize is released before reporting, so the microphone is
        // not held.
        if (newRecorder.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { newRecorder.release() }
            failSession("Не удалось запустить запись.")
            return false
        }

        try {
            newRecorder.startRecording()
        } catch (permission: SecurityException) {
            runCatching { newRecorder.release() }
            failSession(PERMISSION_DENIED)
            return false
        } catch (error: Exception) {
            runCatching { newRecorder.release() }
            failSession("Не удалось запустить запись.")
            return false
        }

        // startRecording may return without recording, for example when another app holds the
        // microphone, so the state is checked.
        if (newRecorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            runCatching { newRecorder.release() }
            failSession("Не удалось запустить запись.")
            return false
        }

        recorder = newRecorder
        captureClosed = false

        // Daemon threads do not keep the process alive; they exit on their own when captureOpen or
        // current turns false.
        captureThread = Thread(
            {
                captureLoop(session, newRecorder)
            },
            "branoza-voice-capture",
        ).also {
            it.isDaemon = true
            it.start()
        }

        senderThread = Thread(
            {
                senderLoop(session)
            },
            "branoza-voice-sender",
        ).also {
            it.isDaemon = true
            it.start()
        }

        return true
    }

    private fun captureLoop(
        session: Int,
        audioRecord: AudioRecord,
    ) {
        val buffer = ByteArray(FRAME_BYTES)

        // Reads blocking 640-byte chunks, measures their loudness for onLevel and queues a copy
        // for the sender.
        while (captureOpen(session)) {
            val read = try {
                audioRecord.read(buffer, 0, buffer.size)
            } catch (error: Exception) {
                -1
            }

            if (read < 0) {
                // A read error caused by stopCapture releasing the recorder is expected and not
                // reported.
                if (captureOpen(session)) {
                    failSession("Не удалось получить звук с микрофона.")
                }
                return
            }

            if (read == 0) continue
            if (!captureOpen(session)) return

            // Computes RMS of little-endian 16-bit samples: the high byte keeps its sign, the low
            // byte is masked to 0..255, so bytes 0x00, 0x80 give -32768.
            if (read >= 2) {
                var sum = 0.0
                var index = 0

                while (index + 1 < read) {
                    val sample = (
                        (buffer[index + 1].toInt() shl 8) or
                            (buffer[index].toInt() and 0xff)
                        ).toShort()

                    val normalized = sample.toDouble()
                    sum += normalized * normalized
                    index += 2
                }

                val rms = sqrt(sum / (read / 2))
                // The square root lifts quiet input: an RMS of 328 is about 0.01 of full scale and
                // shows as 0.1, while full scale shows as about 1.0.
                val perceptual = sqrt(rms / 32768.0).toFloat()
                val level = perceptual.coerceIn(0.0f, 1.0f)

                // Posted to the main thread, where the check runs again so a level from a stopped
                // capture is not shown.
                deliver {
                    if (captureOpen(session)) {
                        onLevel(level)
                    }
                }
            }

            // The buffer is reused on the next read, so each queued frame must be its own copy.
            val frame = if (read == FRAME_BYTES) {
                buffer.copyOf()
            } else {
                buffer.copyOf(read)
            }

            offer(frame)
        }
    }

    private fun captureOpen(session: Int): Boolean = !captureClosed && current(session)

    // Once the stop frame is out, no further audio is queued.
    private fun offer(frame: ByteArray) {
        if (closed || !sessionActive || stopSent) return

        val reachedLimit = synchronized(lock) {
            // After the byte limit is reached, frames are dropped; this return leaves offer
            // itself, not only the lock block.
            if (maxAudioBytes > 0L && acceptedBytes >= maxAudioBytes) {
                return
            }

            // When the queue holds 500 frames, about 10 s of audio, the oldest frame is discarded
            // to make room.
            if (!audioQueue.offerLast(frame)) {
                audioQueue.pollFirst()
                audioQueue.offerLast(frame)
            }

            acceptedBytes += frame.size.toLong()
            maxAudioBytes > 0L && acceptedBytes >= maxAudioBytes
        }

        // Reaching the limit ends capture the same way the user's stop would, but on the main
        // thread.
        if (reachedLimit) {
            deliver {
                stop()
            }
        }
    }

    // Paces sending to one frame per 20 ms, matching real time, so a backlog from the connect
    // phase is not sent in one burst.
    private fun senderLoop(session: Int) {
        var nextFrameAt = 0L

        while (current(session) && !stopSent) {
            // Until Ready, frames stay queued and the thread only polls.
            if (!serverReady) {
                SystemClock.sleep(SENDER_POLL_MS)
                continue
            }

            val frame = audioQueue.pollFirst()

            if (frame == null) {
                // An empty queue after stop means everything was sent; sendStop returns false
                // while the socket or frames are missing, so the loop retries.
                if (captureStopped) {
                    if (sendStop()) break
                    continue
                }

                SystemClock.sleep(SENDER_POLL_MS)
                continue
            }

            val now = SystemClock.elapsedRealtime()
            val wait = nextFrameAt - now

            // nextFrameAt starts at 0, so the first frame goes out at once.
            if (wait > 0) SystemClock.sleep(wait)

            val activeSocket = socket
            if (activeSocket == null || !current(session)) break

            // WebSocket.send returns false once the socket is closing or its outgoing buffer is
            // full; both count as a lost connection.
            if (!activeSocket.send(frame.toByteString())) {
                connectionLost(session)
                return
            }
            nextFrameAt = SystemClock.elapsedRealtime() + FRAME_INTERVAL_MS
        }
    }

    // Returns true when the sender can stop looping: the stop frame went out, the session is over,
    // or sending failed and was handed to connectionLost; false means try again later.
    private fun sendStop(): Boolean {
        if (closed || !sessionActive || stopSent) return true

        val activeSocket = socket ?: return false
        // The stop frame must follow the last audio frame, never overtake it.
        if (audioQueue.isNotEmpty()) return false

        val sent = try {
            activeSocket.send(VoiceProtocol.stopFrame())
        } catch (error: Exception) {
            false
        }

        if (!sent) {
            // sessionId is read at this moment, so a session that already ended is ignored by
            // connectionLost.
            connectionLost(sessionId)
            return true
        }

        stopSent = true
        // From here the server has finalTimeoutMs plus 5 s grace to send Complete.
        armStopDeadline(finalTimeoutMs + FINAL_GRACE_MS)
        return true
    }

    private fun armStopDeadline(delayMs: Long) {
        // Only one stop deadline is pending; re-arming replaces the earlier one, and any delay
        // below 1 s is raised to 1 s.
        main.removeCallbacks(stopDeadline)
        main.postDelayed(
            stopDeadline,
            delayMs.coerceAtLeast(1_000L),
        )
    }

    private fun stopCapture() {
        // Set before stopping the recorder so the capture loop treats the read error that follows
        // as expected.
        captureClosed = true

        val active = recorder
        recorder = null

        if (active != null) {
            runCatching { active.stop() }
            runCatching { active.release() }
        }
    }

    // Ends the session and reports one failure; the swap under the lock ensures onFailure fires
    // once even if several threads fail together.
    private fun failSession(
        message: String,
        markStreamUnavailable: Boolean = false,
    ) {
        val wasActive = synchronized(lock) {
            val active = sessionActive
            if (active) sessionActive = false
            active
        }

        // Teardown runs even when the session was already inactive, to release anything still
        // open.
        teardown()
        if (!wasActive) return

        if (markStreamUnavailable) VoiceReadiness.markUnavailable()

        deliver {
            onFailure(message)
        }
    }

    // Shared cleanup for complete, cancel, release and failure; bumping sessionId makes every
    // pending callback of this session stale.
    private fun teardown() {
        sessionActive = false
        sessionId++

        main.removeCallbacks(stopDeadline)
        connectTimeout?.let(main::removeCallbacks)
        connectTimeout = null

        closeSocket()
        stopCapture()

        audioQueue.clear()
        // Resets the counter under the same lock that offer uses to update it.
        synchronized(lock) {
            acceptedBytes = 0L
        }
        startFrame = null
        identityProvider = null

        // The threads are only dropped here; they end by themselves on their next loop check.
        captureThread = null
        senderThread = null
        serverReady = false
    }

    // The new state is stored at once for recorderState; onState runs inline on the main thread
    // and is posted from any other thread.
    private fun emitState(next: VoiceRecorderState) {
        state = next

        if (Looper.myLooper() == Looper.getMainLooper()) {
            onState(next)
        } else {
            main.post {
                onState(next)
            }
        }
    }

    // Runs the block inline on the main thread or posts it there, so user callbacks always run on
    // the main thread.
    private fun deliver(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    // Socket events for one session; every handler is a no-op or a close once that session is no
    // longer current.
    private inner class Listener(
        private val session: Int,
    ) : WebSocketListener() {
        override fun onOpen(
            webSocket: WebSocket,
            response: Response,
        ) {
            // A socket that opens after its session ended is dropped without a close handshake.
            if (!current(session)) {
                webSocket.cancel()
                return
            }

            val frame = startFrame
            // The start frame is sent exactly once and cleared; if it is missing or the send
            // fails, the attempt counts as lost.
            if (frame != null && webSocket.send(frame)) {
                startFrame = null
            } else {
                connectionLost(session)
            }
        }

        override fun onMessage(
            webSocket: WebSocket,
            text: String,
        ) {
            if (!current(session)) return

            val message = try {
                VoiceProtocol.parse(text)
            } catch (error: VoiceProtocolException) {
                failSession(
                    message = "Нарушение протокола голосового ввода.",
                    markStreamUnavailable = true,
                )
                return
            }

            handle(session, message)
        }

        /**
         * The server's binary frames are ignored; only text frames carry protocol messages.
         */
        override fun onMessage(
            webSocket: WebSocket,
            bytes: ByteString,
        ) = Unit

        override fun onClosing(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            // Answers the server's close with a normal close, completing the handshake so onClosed
            // follows.
            webSocket.close(
                1000,
                null,
            )
        }

        /**
         * Any close outside a completed session is a lost connection, which may trigger the single
         * reconnect.
         */
        override fun onClosed(
            webSocket: WebSocket,
            code: Int,
            reason: String,
        ) {
            connectionLost(session)
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) {
            connectionLost(session)
        }
    }

    // Maps server error codes to user messages; unknown codes get the generic recognition failure.
    private fun serverFailure(code: String): String = when (code) {
        "unauthorized" -> "Сессия истекла. Войдите снова."
        "invalid_language",
        "invalid_quality",
        "invalid_control",
        -> "Не удалось начать голосовой ввод."
        "busy" -> "Сервер распознавания занят. Повторите попытку."
        "rate_limit" -> "Слишком быстрый поток записи. Повторите попытку."
        "warming" -> "Сервер распознавания недоступен."
        "unavailable" -> "Сервер распознавания недоступен."
        "duration_limit" -> "Достигнут предел длительности записи."
        "idle_timeout",
        "timeout",
        "inference_timeout",
        -> "Серверу не удалось распознать речь. Повторите попытку."
        else -> "Не удалось распознать речь."
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /**
         * 640 bytes hold 320 16-bit mono samples, which at 16000 Hz is 20 ms, matching
         * FRAME_INTERVAL_MS.
         */
        const val FRAME_BYTES = 640
        const val FRAME_INTERVAL_MS = 20L
        /**
         * 16000 samples × 2 bytes = 32000 bytes per second of audio.
         */
        const val BYTES_PER_SECOND = SAMPLE_RATE * 2L
        const val MAX_SESSION_SECONDS = 180
        const val DEFAULT_FINAL_TIMEOUT_MS = 120_000L
        const val MAX_FINAL_TIMEOUT_MS = 600_000L
        const val FINAL_GRACE_MS = 5_000L
        const val CONNECT_DEADLINE_MS = 20_000L
        const val BEFORE_READY_STOP_MS = 20_000L
        const val MAX_QUEUED_FRAMES = 500
        const val SENDER_POLL_MS = 10L

        const val PERMISSION_DENIED =
            "Нет доступа к микрофону."

        /**
         * Codes that mark voice input unavailable; authorization and invalid request codes are
         * left out.
         */
        val SERVER_UNAVAILABLE_CODES = setOf(
            "unavailable",
            "warming",
            "busy",
            "rate_limit",
            "idle_timeout",
            "timeout",
            "inference_timeout",
            "duration_limit",
        )
    }
}
