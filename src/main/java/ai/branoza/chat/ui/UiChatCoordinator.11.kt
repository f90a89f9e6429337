package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.ChatRecovery
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.db.ChatDao
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UiChatCoordinator(
    private val context: Context,
    private val session: AuthSession,
    val dao: ChatDao,
    private val commitGate: SessionCommitGate,
    private val recovery: ChatRecovery,
    private val drainMutex: Mutex,
    private val recoveredAccounts: MutableSet<String>
) {
    // Recovers interrupted operations once per account, only while the generation is still current.
    private suspend fun recoverInterruptedIfCurrent(accountId: String, generation: Long): Boolean =
        commitGate.withCurrent(accountId, generation) {
            if (accountId !in recoveredAccounts) {
                dao.recoverInterrupted(accountId)
                // Marked only after recoverInterrupted returns, so if it throws, the next call
                // retries this account.
                recoveredAccounts.add(accountId)
            }
            // A null from withCurrent becomes false.
            true
        } ?: false

    suspend fun recoverUnknown(accountId: String): Boolean {
        val startSnapshot = session.snapshot()
        val startGeneration = startSnapshot.generation
        // The generation is read before waiting on the mutex, so a session change while queued
        // makes every later check fail instead of recovering for a newer session.
        drainMutex.withLock {
            if (startSnapshot.identityFor(accountId, startGeneration) == null) return false
            if (!session.isCurrent(accountId, startGeneration) || !online()) return false
            if (!recoverInterruptedIfCurrent(accountId, startGeneration)) return false
            val unknown = dao.unknownOperations(accountId)
            // With nothing unknown, success needs no authentication refresh.
            if (unknown.isEmpty()) return true
            if (refreshForUi(startSnapshot) !is AuthResult.Authenticated) return false
            if (!session.isCurrent(accountId, startGeneration)) return false
            unknown.forEach { op ->
                if (!session.isCurrent(accountId, startGeneration)) return false
                recovery.recover(accountId, op.requestId, startGeneration)
            }
            // Succeeds only if no unknown operations remain and the session is still current.
            return dao.unknownOperations(accountId).isEmpty() && session.isCurrent(accountId, startGeneration)
        }
    }

    private fun online(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network yields null capabilities, which counts as offline.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

}
