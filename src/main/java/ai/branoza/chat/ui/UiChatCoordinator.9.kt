package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionSnapshot
import ai.branoza.chat.outbox.SchedulingFailureNotice
import ai.branoza.chat.outbox.TextOutboxScheduler
import ai.branoza.chat.outbox.observeSchedulingResult
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UiChatCoordinator(
    private val context: Context,
    private val session: AuthSession,
    private val authMutex: Mutex,
    private val scope: CoroutineScope,
    private val _notice: MutableStateFlow<String?>,
    private val schedulingFailureNotice: SchedulingFailureNotice,
) {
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

    /** Schedules the background outbox drain and also drains in-process. */
    fun kick(accountId: String) {
        // Captured once, before scheduling, so the failure notice and the drain are both tied to
        // the session that made this call.
        val captured = session.snapshot()
        val attempt = schedulingFailureNotice.begin(accountId, captured.generation)
        try {
            observeSchedulingResult(
                TextOutboxScheduler.schedule(context, accountId).result,
            ) { publishSchedulingFailure(attempt) }
        } catch (_: RuntimeException) {
            publishSchedulingFailure(attempt)
        }
        scope.launch {
            val result = try {
                drain(accountId, captured)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                DrainResult.UNAVAILABLE
            }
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
                    // An unauthenticated result counts only when the session lost its identity
                    // exactly once since capture, so the generation moved by one. A further
                    // sign-in or sign-out moves it more and suppresses the notice.
                    current.identity == null && current.generation == captured.generation + 1L
                } else {
                    current.identityFor(accountId, captured.generation) != null
                }
                if (owns) {
                    // Every other result, including EMPTY, clears any earlier notice.
                    _notice.value = when (result) {
                        DrainResult.OFFLINE -> "Нет подключения: сообщения остаются в очереди."
                        DrainResult.UNAUTHENTICATED -> "Сессия истекла. Войдите снова."
                        else -> null
                    }
                }
            }
        }
    }

    private fun publishSchedulingFailure(attempt: SchedulingFailureNotice.Attempt) {
        scope.launch {
            // The check runs under the auth lock so a session change cannot happen between the
            // check and fail().
            authMutex.withLock {
                if (
                    session.snapshot().identityFor(attempt.accountId, attempt.generation) != null
                ) {
                    schedulingFailureNotice.fail(attempt)
                }
            }
        }
    }

    suspend fun drain(accountId: String): DrainResult = drain(accountId, session.snapshot())
}
