package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionSnapshot

/**
 * Supplies the current snapshot of the given session on each invocation.
 */
private class SessionSnapshotSource(private val session: AuthSession) : () -> SessionSnapshot {
    /**
     * Not cached: each call reads the session at that moment.
     */
    override fun invoke(): SessionSnapshot =
        session.snapshot()
}
