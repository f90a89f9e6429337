package ai.branoza.chat.data.api

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlin.coroutines.coroutineContext

/**
 * Serializes work on [mutex] and only runs it while the given session is still the current one.
 */
class SessionCommitGate(
    private val mutex: Mutex,
    private val snapshot: () -> SessionSnapshot,
) {
    /** Runs [block] under [mutex] only while [accountId] and [generation] still identify the live
     *  snapshot; returns null otherwise. A cancellation after acquiring the lock is rethrown. */
    suspend fun <T> withCurrent(
        accountId: String,
        generation: Long,
        block: suspend () -> T,
    ): T? {
        // lock() sits outside try, so a cancelled wait never reaches unlock() on a mutex it does
        // not hold.
        mutex.lock()
        try {
            // Cancellation is rechecked after a possibly long wait for the lock.
            coroutineContext.ensureActive()
            snapshot().identityFor(accountId, generation) ?: return null
            return block()
        } finally {
            mutex.unlock()
        }
    }
}
