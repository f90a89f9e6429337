/*
 * Lets the UI show a failure notice only for the most recent background-scheduling attempt of an
 * account session, keyed by accountId and generation. A caller first gets an Attempt from begin,
 * then calls fail with it when scheduling goes wrong, for example from the onFailure of
 * observeSchedulingResult. The notice StateFlow holds at most one Notice, and dismiss or
 * resetSession clear it.
 */
package ai.branoza.chat.outbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/** Показывает уведомление о неудачном планировании фоновой отправки для последней попытки сессии. */
internal class SchedulingFailureNotice {
    private val latest: MutableMap<SessionKey, Attempt> = mutableMapOf()
    private val _notice = MutableStateFlow<Notice?>(null)
    val notice: StateFlow<Notice?> = _notice.asStateFlow()
    @Synchronized
    fun begin(accountId: String, generation: Long): Attempt =
        Attempt(accountId, generation).also { latest[SessionKey(accountId, generation)] = it }

    @Synchronized
    fun fail(attempt: Attempt) {
        // Attempt does not override equals, so this is a reference check: after begin returns A1
        // and then A2 for ("a", 1), fail(A1) is ignored and only fail(A2) publishes.
        if (latest[SessionKey(attempt.accountId, attempt.generation)] == attempt) {
            // Any new failure replaces the current notice, even one from another session.
            _notice.value = Notice(
                attempt = attempt,
                text = "Не удалось включить фоновую отправку. Повторите обработку очереди " +
                        "или откройте приложение снова."
            )
        }
    }

    @Synchronized
    fun dismiss(notice: Notice) {
        // A stale notice that has already been replaced is ignored, so the newer notice stays
        // visible.
        if (_notice.value != notice) return
        _notice.value = null
        val key = SessionKey(notice.attempt.accountId, notice.attempt.generation)
        // The key is dropped only if no newer attempt has been started since the failure.
        if (latest[key] == notice.attempt) latest.remove(key)
    }

    /** Сбрасывает все попытки планирования и текущее уведомление. */
    @Synchronized
    fun resetSession() {
        latest.clear()
        _notice.value = null
    }

    /** Одна попытка планирования; сравнивается по ссылке. */
    internal class Attempt(internal val accountId: String, internal val generation: Long)

    /** Уведомление о неудачной попытке планирования. */
    internal class Notice(internal val attempt: Attempt, val text: String)

    private data class SessionKey(val accountId: String, val generation: Long)
}

/** Вызывает `onFailure`, если Future завершился ошибкой, был отменён или ожидание прервано. */
internal fun observeSchedulingResult(result: ListenableFuture<*>, onFailure: () -> Unit) {
    // Runnable::run runs the listener on the thread that completes the future, so get() returns at
    // once, and a normal result does not call onFailure.
    result.addListener(
        { try { result.get() } catch (e: ExecutionException) { onFailure() } catch (e: CancellationException) { onFailure() } catch (e: InterruptedException) { Thread.currentThread().interrupt(); onFailure() } catch (e: RuntimeException) { onFailure() } },
        Runnable::run
    )
}
