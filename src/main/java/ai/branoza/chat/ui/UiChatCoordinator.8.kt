package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.api.SessionSnapshot
import ai.branoza.chat.outbox.SchedulingFailureNotice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class UiChatCoordinator(
    val session: AuthSession
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val authMutex = Mutex()

    private val _identity = MutableStateFlow<SessionIdentity?>(null)
    val identity: StateFlow<SessionIdentity?> = _identity.asStateFlow()

    private val _streamStatus = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _notice = MutableStateFlow("ожидание")

    private val schedulingFailureNotice = SchedulingFailureNotice(_notice)

    /**
     * Running in the coordinator's own scope lets the auth step finish even if the caller is
     * cancelled while awaiting.
     */
    suspend fun login(email: String, password: String): AuthResult = scope.async {
        // Login, challenge, logout and refresh all share this lock, so their session and UI
        // updates never interleave.
        authMutex.withLock {
            // Cleared first so a failed login leaves no previous identity visible.
            _identity.value = null
            schedulingFailureNotice.resetSession()
            val result = session.login(email, password)
            if (result is AuthResult.Authenticated) authenticated(result.identity)
            result
        }
    }.await()

    suspend fun challenge(code: String, rememberDevice: Boolean): AuthResult = scope.async {
        authMutex.withLock {
            schedulingFailureNotice.resetSession()
            val result = session.challenge(code, rememberDevice)
            if (result is AuthResult.Authenticated) authenticated(result.identity)
            result
        }
    }.await()

    /**
     * Called only with authMutex held. Stream status is reset so nothing from an earlier session
     * carries over.
     */
    private fun authenticated(identity: SessionIdentity) {
        _identity.value = identity
        _streamStatus.value = emptyMap()
        kick(identity.accountId)
    }

    suspend fun logout() {
        scope.async {
            authMutex.withLock {
                _identity.value = null
                _streamStatus.value = emptyMap()
                schedulingFailureNotice.resetSession()
                _notice.value = try {
                    if (session.logoutLocal()) {
                        "Локальный выход выполнен; сервер принял запрос. Отзыв старой сессии не гарантирован."
                    } else {
                        "Локальный выход выполнен, но запрос выхода на сервере не подтверждён."
                    }
                } catch (t: CancellationException) {
                    // Rethrow cancellation so it propagates instead of being reported as a failed
                    // local logout.
                    throw t
                } catch (_: Exception) {
                    // Local logout may have failed partway, so show whatever identity the session
                    // still holds rather than leaving it null.
                    _identity.value = session.identity()
                    "Не удалось завершить локальный выход. Данные входа могли сохраниться, сессия может восстановиться после перезапуска. Выход на сервере не подтверждён."
                }
            }
        }.await()
    }

    private suspend fun refreshForUi(expected: SessionSnapshot): AuthResult = authMutex.withLock {
        val result = session.refresh(expected)
        if (result is AuthResult.Unauthenticated) {
            val current = session.snapshot()
            // Only clear the UI state when this very refresh ended the session.
            if (current.identity == null && current.generation == expected.generation + 1) {
                _identity.value = null
                schedulingFailureNotice.resetSession()
            }
        }
        result
    }

}
