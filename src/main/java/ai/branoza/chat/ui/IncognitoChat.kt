/*
 * Runs an incognito chat whose messages live only in memory and are exposed through StateFlows. A
 * send validates the prompt, appends a user message and an empty streaming assistant message,
 * posts recent history as JSON to the incognito completions endpoint, and feeds the server-sent
 * events into an accumulator that keeps rewriting that assistant message. A 401 response triggers
 * one token refresh and one retry. activeLock guards the epoch, the active assistant id, the
 * active call and the stop flag, which send, stop and clear all share; clear bumps the epoch so
 * results still arriving from an earlier send are dropped.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.api.SessionSnapshot
import ai.branoza.chat.data.api.SseLimitException
import ai.branoza.chat.data.api.SseParser
import ai.branoza.chat.data.api.StreamWriteGate
import ai.branoza.chat.data.api.cancelCallWithCoroutine

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

internal class IncognitoChat(
    private val session: AuthSession,
) {
    /**
     * Taken with tryLock, so a second send while one is running returns false at once instead of
     * queuing.
     */
    private val sendMutex = Mutex()
    private val activeLock = Any()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Only clear increments this; each send captures it at the start, and any later write is
     * skipped once the value has changed.
     */
    private var epoch = 0L
    /**
     * Id of the assistant message being streamed, or null when idle; attemptCancelled compares
     * against it.
     */
    private var activeAssistantId: String? = null
    /**
     * Held so that stop, called from another thread, can cancel the HTTP call that is running.
     */
    private var activeCall: Call? = null
    /**
     * Stays set until the send's finally block resets it, so repeated stop calls do nothing.
     */
    private var stopRequested = false
    /**
     * Derived from the session client, with longer limits for long answers: a single read may
     * stall up to 10 minutes and the whole call may run up to 30.
     */
    private val streamClient = session.client.newBuilder()
        .readTimeout(10, TimeUnit.MINUTES)
        .callTimeout(30, TimeUnit.MINUTES)
        .build()

    private val _messages = MutableStateFlow<List<IncognitoMessage>>(emptyList())
    private val _busy = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    val messages = _messages.asStateFlow()
    val busy = _busy.asStateFlow()
    val error = _error.asStateFlow()

    /**
     * Returns true only when the answer ends as succeeded. Validation failures, a send already
     * running, a clear that happens mid-send and every failed outcome return false; coroutine
     * cancellation is rethrown.
     */
    suspend fun send(modelId: String, text: String, reasoningLevel: String?): Boolean {
        val prompt = text.trim()
        // Both checks sit outside the try, so the finally block that unlocks the mutex only runs
        // once tryLock has succeeded.
        if (prompt.isEmpty() || !sendMutex.tryLock()) return false
        try {
            // Captured before any session work, so a clear that lands in between is caught by the
            // epoch check below.
            val startedEpoch = synchronized(activeLock) { epoch }
            val normalizedModel = modelId.trim()
            // After trimming, the model id must be 1 to 128 characters long.
            if (normalizedModel.isEmpty() || normalizedModel.length > 128) {
                _error.value = requiredModelMessage
                return false
            }
            if (prompt.length > 100_000) {
                _error.value = tooLongMessage
                return false
            }
            // A blank reasoning level, or one longer than 32 characters, is silently dropped and
            // the request is sent without it.
            val effort = reasoningLevel?.trim()?.takeIf { it.isNotEmpty() && it.length <= 32 }

            // The snapshot is kept so a rejected token can be refreshed and retried once.
            val initialSnapshot = session.snapshot()
            // Without an identity no message is appended and nothing is sent.
            val initialIdentity = initialSnapshot.identity ?: run {
                _error.value = sessionEndedMessage
                return false
            }
            _error.value = null

            val userId = UUID.randomUUID().toString()
            val assistantId = UUID.randomUUID().toString()
            var history = emptyList<IncognitoMessage>()
            // History is taken before the new pair is appended, so it never contains the current
            // prompt, which buildPayload adds on its own.
            synchronized(activeLock) {
                // Returning here still unlocks the mutex in the outer finally; busy is never set.
                if (epoch != startedEpoch) return false
                history = historyFor(prompt.length)
                activeAssistantId = assistantId
                activeCall = null
                stopRequested = false
                _messages.update {
                    it + IncognitoMessage(userId, "user", prompt) +
                        IncognitoMessage(assistantId, "assistant", "", status = "streaming")
                }
                _busy.value = true
            }

            // One accumulator serves both attempts; a 401 returns before any body is parsed, so a
            // retry starts with it still empty.
            val stream = IncognitoStreamAccumulator()
            try {
                val payload = buildPayload(normalizedModel, history, prompt, effort)
                var outcome = performAttempt(initialIdentity, payload, assistantId, startedEpoch, stream)
                if (outcome is AttemptOutcome.Unauthorized) {
                    // Cancellation is checked again after refreshing, because the refresh can
                    // suspend while stop or clear runs.
                    val refreshed = if (attemptCancelled(assistantId, startedEpoch)) {
                        null
                    } else {
                        // If the refresh yields null, the outcome stays Unauthorized and finish
                        // reports that the session has ended; there is no second retry.
                        refreshOnce(initialSnapshot)
                    }
                    outcome = when {
                        attemptCancelled(assistantId, startedEpoch) -> AttemptOutcome.Stopped
                        refreshed != null ->
                            performAttempt(refreshed, payload, assistantId, startedEpoch, stream)
                        else -> outcome
                    }
                }
                return finish(startedEpoch, assistantId, outcome, stream)
            } catch (cancelled: CancellationException) {
                publishFinal(startedEpoch, assistantId, stream, "stopped", null)
                throw cancelled
            } catch (_: Exception) {
                // Any other exception, such as one from building the payload, marks the message
                // failed and falls through to return false.
                publishFinal(startedEpoch, assistantId, stream, "failed", transportMessage)
            } finally {
                // Reset only while this send still owns the shared state; clear may already have
                // reset it.
                synchronized(activeLock) {
                    if (activeAssistantId == assistantId) {
                        activeAssistantId = null
                        activeCall = null
                        stopRequested = false
                    }
                }
                _busy.value = false
            }
        } finally {
            sendMutex.unlock()
        }
        return false
    }

    /**
     * Only raises the flag and cancels the call. The send notices it through attemptCancelled, or
     * through the IOException from the cancelled call, and finishes as stopped. Between attempts
     * activeCall is null, and the flag alone stops the next attempt.
     */
    fun stop() {
        synchronized(activeLock) {
            if (activeAssistantId == null || stopRequested) return
            stopRequested = true
            activeCall?.cancel()
        }
    }

    fun clear() {
        stop()
        synchronized(activeLock) {
            // With the epoch changed, every later publish from the running send is skipped, so the
            // cleared list stays empty.
            epoch += 1
            activeAssistantId = null
            activeCall = null
            stopRequested = false
            _messages.value = emptyList()
            _error.value = null
        }
    }

    fun dismissError() {
        _error.value = null
    }

    /**
     * Runs OkHttp's blocking execute on the IO dispatcher and turns HTTP and I/O failures into
     * outcomes instead of exceptions.
     */
    private suspend fun performAttempt(
        identity: SessionIdentity,
        payload: String,
        assistantId: String,
        startedEpoch: Long,
        stream: IncognitoStreamAccumulator,
    ): AttemptOutcome = withContext(Dispatchers.IO) {
        if (attemptCancelled(assistantId, startedEpoch)) return@withContext AttemptOutcome.Stopped
        // resolve returns null when no valid URL can be formed; that case is reported like a
        // network failure.
        val url = session.baseUrl
            .resolve("chat/incognito/completions")
            ?: return@withContext AttemptOutcome.Network
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${identity.accessToken}")
            .header("Accept", "text/event-stream")
            .post(payload.toRequestBody(jsonMedia))
            .build()
        val call = try {
            streamClient.newCall(request)
        } catch (_: IllegalArgumentException) {
            return@withContext AttemptOutcome.Network
        }

        // The call is registered before the second check. A stop that lands before registration is
        // seen by the check, and one after it finds the call and cancels it directly.
        synchronized(activeLock) {
            if (activeAssistantId == assistantId) activeCall = call
        }
        if (attemptCancelled(assistantId, startedEpoch)) {
            call.cancel()
            return@withContext AttemptOutcome.Stopped
        }
        val bridge = cancelCallWithCoroutine(call)
        return@withContext try {
            // The response is closed by use on every branch; a success with no body counts as
            // Incomplete.
            call.execute().use { response ->
                when {
                    // Checked before isSuccessful so that a 401 becomes Unauthorized and can be
                    // retried, instead of a generic Http outcome.
                    response.code == 401 -> AttemptOutcome.Unauthorized
                    !response.isSuccessful -> AttemptOutcome.Http(response.code)
                    else -> response.body?.byteStream()?.let { body ->
                        val writeGate = StreamWriteGate(100_000_000L)
                        try {
                            SseParser().parse(body) {
                                // Comparing revisions skips events that changed nothing, so only
                                // real changes that the gate lets through are published.
                                val before = stream.revision
                                stream.accept(it)
                                if (
                                    stream.revision != before &&
                                    writeGate.shouldWrite(stream.revision, System.nanoTime())
                                ) {
                                    publishStreaming(startedEpoch, assistantId, stream)
                                }
                            }
                            // A stream that ends without the accumulator's done marker counts as
                            // an interrupted connection.
                            if (stream.done) AttemptOutcome.Completed else AttemptOutcome.Incomplete
                        } catch (_: IncognitoProtocolException) {
                            AttemptOutcome.Invalid
                        } catch (_: SseLimitException) {
                            AttemptOutcome.Invalid
                        }
                    } ?: AttemptOutcome.Incomplete
                }
            }
        } catch (_: IOException) {
            // Cancelling the call surfaces here as an IOException; the check tells a user stop
            // apart from a real network failure.
            if (attemptCancelled(assistantId, startedEpoch)) AttemptOutcome.Stopped else AttemptOutcome.Network
        } catch (_: IllegalStateException) {
            if (attemptCancelled(assistantId, startedEpoch)) AttemptOutcome.Stopped else AttemptOutcome.Network
        } finally {
            // Runs on every path, so the bridge never outlives this attempt.
            bridge.cancel()
        }
    }

    /**
     * Returns null on any failed or non-authenticated refresh. On success it rereads the snapshot
     * and asks identityFor for the refreshed account at the captured generation; a null from there
     * also leaves the send unauthorized.
     */
    private suspend fun refreshOnce(captured: SessionSnapshot): SessionIdentity? {
        val result = try {
            session.refresh(captured)
        } catch (cancelled: CancellationException) {
            // Rethrown so that the generic catch below does not swallow cancellation.
            throw cancelled
        } catch (_: Exception) {
            return null
        }
        val observed = (result as? AuthResult.Authenticated)?.identity ?: return null
        return session.snapshot().identityFor(observed.accountId, captured.generation)
    }

    /**
     * True once clear has run, this message is no longer the active one, or stop was requested.
     */
    private fun attemptCancelled(assistantId: String, startedEpoch: Long): Boolean = synchronized(activeLock) {
        epoch != startedEpoch || activeAssistantId != assistantId || stopRequested
    }

    private fun publishStreaming(
        startedEpoch: Long,
        assistantId: String,
        stream: IncognitoStreamAccumulator,
    ) {
        val content = stream.content
        // Blank reasoning is stored as null rather than as an empty string.
        val reasoning = stream.reasoning.ifBlank { null }
        synchronized(activeLock) {
            // Only the epoch is checked, so output that arrives after a stop may still update the
            // message until the stream ends.
            if (epoch != startedEpoch) return
            _messages.update { messages ->
                messages.map {
                    if (it.id == assistantId) {
                        it.copy(content = content, reasoning = reasoning, status = "streaming")
                    } else it
                }
            }
        }
    }

    /**
     * Writes the final status and error into the assistant message and the screen-wide error. It
     * writes nothing if clear ran since the send started. Returns true only for succeeded.
     */
    private fun publishFinal(
        startedEpoch: Long,
        assistantId: String,
        stream: IncognitoStreamAccumulator,
        status: String,
        error: String?,
    ): Boolean {
        val content = stream.content
        val reasoning = stream.reasoning.ifBlank { null }
        synchronized(activeLock) {
            if (epoch != startedEpoch) return false
            _messages.update { messages ->
                messages.map {
                    if (it.id == assistantId) {
                        it.copy(content = content, reasoning = reasoning, status = status, error = error)
                    } else it
                }
            }
            // A null error on success or stop also clears any message left on screen.
            _error.value = error
        }
        return status == "succeeded"
    }

    private fun finish(
        startedEpoch: Long,
        assistantId: String,
        outcome: AttemptOutcome,
        stream: IncognitoStreamAccumulator,
    ): Boolean = when (outcome) {
        AttemptOutcome.Stopped -> publishFinal(startedEpoch, assistantId, stream, "stopped", null)
        // Even a stream that finished still fails if the accumulator recorded an error or produced
        // no answer.
        AttemptOutcome.Completed -> when {
            stream.errored -> publishFinal(startedEpoch, assistantId, stream, "failed", transportMessage)
            !stream.hasAnswer -> publishFinal(startedEpoch, assistantId, stream, "failed", emptyMessage)
            else -> publishFinal(startedEpoch, assistantId, stream, "succeeded", null)
        }
        AttemptOutcome.Network -> publishFinal(startedEpoch, assistantId, stream, "failed", networkMessage)
        AttemptOutcome.Unauthorized -> publishFinal(startedEpoch, assistantId, stream, "failed", sessionEndedMessage)
        AttemptOutcome.Incomplete -> publishFinal(startedEpoch, assistantId, stream, "failed", streamMessage)
        AttemptOutcome.Invalid -> publishFinal(startedEpoch, assistantId, stream, "failed", responseMessage)
        is AttemptOutcome.Http -> publishFinal(startedEpoch, assistantId, stream, "failed", errorForStatus(outcome.code))
    }

    /**
     * For example, 429 maps to the rate-limit message, 503 to the unavailable message, and 404 to
     * the generic transport message.
     */
    private fun errorForStatus(code: Int): String = when (code) {
        401 -> sessionEndedMessage
        402 -> insufficientCreditsMessage
        403 -> planRestrictedMessage
        429 -> rateLimitMessage
        400, 422 -> invalidRequestMessage
        in 500..599 -> unavailableMessage
        else -> transportMessage
    }

    /**
     * Walks from the newest message back, keeping at most 40 eligible messages whose total length,
     * together with the new prompt, fits within 200,000 characters. For example, a
     * 150,000-character prompt leaves a budget of 50,000; messages of 30,000 then 25,000 reach
     * 55,000, so only the newer one is kept. The walk stops at the first message that does not
     * fit, so older, shorter messages are dropped as well.
     */
    private fun historyFor(newTextLength: Int): List<IncognitoMessage> {
        var total = 0
        val maxHistory = (200_000 - newTextLength).coerceAtLeast(0)
        return ArrayDeque<IncognitoMessage>().apply {
            // Walk from newest to oldest, stopping at the message count or character budget.
            for (message in _messages.value.asReversed()) {
                // Counts only messages kept, not messages examined.
                if (size >= 40) break
                // Failed replies and blank content are skipped, while stopped replies with partial
                // text are kept.
                if ((message.role == "user" || message.role == "assistant") &&
                    message.status != "failed" &&
                    message.content.isNotBlank()
                ) {
                    val next = total + message.content.length
                    if (next > maxHistory) break
                    // Adding at the front restores chronological order for the payload.
                    addFirst(message)
                    total = next
                }
            }
        }
    }

    /**
     * Sends only role and content per message; ids, statuses and reasoning stay on the device, and
     * reasoning_level is omitted when null.
     */
    private fun buildPayload(
        model: String,
        history: List<IncognitoMessage>,
        current: String,
        reasoningLevel: String?,
    ): String {
        val messages = JSONArray()
        history.forEach { messages.put(JSONObject().put("role", it.role).put("content", it.content)) }
        messages.put(JSONObject().put("role", "user").put("content", current))
        return JSONObject()
            .put("model", model)
            .put("messages", messages)
            .apply { reasoningLevel?.let { put("reasoning_level", it) } }
            .toString()
    }

    /**
     * One value per attempt that finish maps to a status and message; only Http carries data, the
     * status code.
     */
    private sealed interface AttemptOutcome {
        data object Completed : AttemptOutcome
        data object Stopped : AttemptOutcome
        data object Network : AttemptOutcome
        data object Unauthorized : AttemptOutcome
        data object Incomplete : AttemptOutcome
        data object Invalid : AttemptOutcome
        data class Http(val code: Int) : AttemptOutcome
    }

    /**
     * User-facing texts, shown both in the failed message and in the error flow.
     */
    private companion object {
        private const val tooLongMessage = "Сообщение слишком длинное. Сократите текст."
        private const val sessionEndedMessage = "Сессия истекла. Войдите снова."
        private const val insufficientCreditsMessage =
            "Недостаточно средств на балансе. Пополните счёт или выберите другую модель."
        private const val planRestrictedMessage =
            "Запрос недоступен на вашем тарифе. Проверьте лимиты или выберите другую модель."
        private const val rateLimitMessage = "Слишком много запросов. Попробуйте позже."
        private const val invalidRequestMessage =
            "Не удалось отправить запрос. Проверьте модель и историю."
        private const val unavailableMessage = "Сервер недоступен. Попробуйте позже."
        private const val transportMessage = "Не удалось получить ответ. Попробуйте ещё раз."
        private const val networkMessage = "Нет подключения к серверу."
        private const val streamMessage = "Соединение с сервером прервалось. Попробуйте ещё раз."
        private const val responseMessage = "Сервер вернул некорректный ответ. Попробуйте ещё раз."
        private const val emptyMessage = "Пустой ответ"
        private const val requiredModelMessage = "Выберите текстовую модель."
    }
}
