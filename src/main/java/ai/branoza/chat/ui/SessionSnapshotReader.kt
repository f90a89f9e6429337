/*
 * Lets callers read the current AuthSession snapshot by invoking the reader as a function.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionSnapshot

class SessionSnapshotReader(private val session: AuthSession) { operator fun invoke(): SessionSnapshot = session.snapshot() }
