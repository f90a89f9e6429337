package ai.branoza.chat.data.api

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class DurableSendClaim {
    // The claim runs uncancellable so its outcome is always recorded; caller cancellation is honoured afterwards.
    var acquired: Boolean = false
        private set

    /**
     * Only a result of exactly 1 counts as acquired.
     */
    suspend fun acquire(claim: suspend () -> Int) {
        withContext(NonCancellable) {
            acquired = claim() == 1
        }
        // On cancellation this throws after acquired is already set.
        coroutineContext.ensureActive()
    }
}
