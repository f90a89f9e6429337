@file:JvmName("SchedulingFailureNoticeKt")

package ai.branoza.chat.outbox

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

/** Вызывает `onFailure`, если Future завершился ошибкой, был отменён или ожидание прервано. */
internal fun observeSchedulingResult(result: ListenableFuture<*>, onFailure: () -> Unit) {
    // The listener runs only after completion, so get() does not block; Runnable::run runs it on
    // the completing thread.
    result.addListener(
        { try { result.get() } catch (e: ExecutionException) { onFailure() } catch (e: CancellationException) { onFailure() } catch (e: InterruptedException) { Thread.currentThread().interrupt(); onFailure() } catch (e: RuntimeException) { onFailure() } },
        Runnable::run
    )
}
