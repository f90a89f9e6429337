/*
 * Recovers a chat send whose local outbox row was left "unknown" by asking the server what became
 * of the request. recover checks the session generation and reads the row. It then fetches the
 * request status and then its result through get, and cross-checks every id and the outcome. Only
 * after that does it write the recovered reply, re-checking the session under authMutex. Every
 * network, parse or validation failure becomes PendingOrUnavailable, so the row stays as it was.
 */
package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.ChatDao
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

internal class ChatRecovery(
    private val session: AuthSession,
    private val dao: ChatDao,
    private val authMutex: Mutex,
) {
    suspend fun recover(accountId: String, requestId: String, generation: Long): RecoveryResult =
        withContext(Dispatchers.IO) {
            if (!session.isCurrent(accountId, generation)) return@withContext RecoveryResult.SessionChanged
            val local = dao.getOutbox(accountId, requestId) ?: return@withContext RecoveryResult.PendingOrUnavailable
            // Only rows in the "unknown" state are recovered; a row in any other state is left
            // untouched.
            if (local.state != "unknown") return@withContext RecoveryResult.PendingOrUnavailable
            try {
                // Normalising both sides to the canonical form makes the id comparisons below
                // independent of letter case. A malformed id throws IllegalArgumentException,
                // which is caught below.
                val operationId = requestId.requireCanonicalUuid()
                val status = get(
                    accountId,
                    generation,
                    "chat/requests/$operationId?include_result=true",
                ) ?: return@withContext RecoveryResult.PendingOrUnavailable
                // result_available must be the JSON boolean true; a string "true" fails the
                // comparison.
                if (
                    status.getString("request_id").requireCanonicalUuid() != operationId ||
                    status.optString("status") != "registered" ||
                    status.opt("result_available") != true
                ) return@withContext RecoveryResult.PendingOrUnavailable
                val chatId = status.getString("chat_id").requireCanonicalUuid()
                val userMessageId = status.getString("user_message_id").requireCanonicalUuid()
                val assistantMessageId = status.getString("assistant_message_id").requireCanonicalUuid()
                // A missing outcome reads as an empty string and so counts as not settled.
                val outcome = status.optString("outcome").takeIf { it == "completed" || it == "failed" }
                    ?: return@withContext RecoveryResult.PendingOrUnavailable
                val payload = get(
                    accountId,
                    generation,
                    "chat/requests/$operationId/result",
                ) ?: return@withContext RecoveryResult.PendingOrUnavailable
                val assistant = payload.getJSONObject("assistant_message")
                // The safe casts turn a wrongly typed field into PendingOrUnavailable, while a
                // missing key throws JSONException from get.
                val isError = assistant.get("is_error") as? Boolean ?: return@withContext RecoveryResult.PendingOrUnavailable
                val content = assistant.get("content") as? String ?: return@withContext RecoveryResult.PendingOrUnavailable
                // The result must name the same ids as the status, and is_error must agree with
                // the outcome. For example, outcome "failed" with is_error false is rejected.
                if (
                    payload.getString("request_id").requireCanonicalUuid() != operationId ||
                    payload.getString("chat_id").requireCanonicalUuid() != chatId ||
                    payload.getString("user_message_id").requireCanonicalUuid() != userMessageId ||
                    assistant.getString("id").requireCanonicalUuid() != assistantMessageId ||
                    assistant.optString("role") != "assistant" || isError != (outcome == "failed") ||
                    content.length > MAX_CONTENT_CHARS
                ) return@withContext RecoveryResult.PendingOrUnavailable
                // A non-string error_message yields null; a string is cut to 2048 characters.
                val errorMessage = if (isError && !assistant.isNull("error_message")) {
                    (assistant.opt("error_message") as? String)?.take(2048)
                } else {
                    null
                }
                // The session is checked again under the mutex because the two network calls can
                // outlast a session change.
                authMutex.withLock {
                    if (!session.isCurrent(accountId, generation)) return@withContext RecoveryResult.SessionChanged
                    if (
                        dao.recoverOperation(
                            local,
                            chatId,
                            userMessageId,
                            assistantMessageId,
                            content,
                            if (isError) "failed" else "succeeded",
                            errorMessage,
                        )
                    ) {
                        RecoveryResult.Recovered
                    } else {
                        RecoveryResult.PendingOrUnavailable
                    }
                }
            } catch (_: IOException) {
                RecoveryResult.PendingOrUnavailable
            } catch (_: JSONException) {
                RecoveryResult.PendingOrUnavailable
            } catch (_: IllegalArgumentException) {
                RecoveryResult.PendingOrUnavailable
            } catch (_: IllegalStateException) {
                RecoveryResult.PendingOrUnavailable
            }
        }

    private suspend fun get(
        accountId: String,
        generation: Long,
        endpoint: String,
    ): JSONObject? {
        // Returning null instead of throwing lets recover map a changed session to
        // PendingOrUnavailable.
        if (!session.isCurrent(accountId, generation)) return null
        val accessToken = session.snapshot().identityFor(accountId, generation)?.accessToken ?: return null
        val call = session.client.newCall(
            Request.Builder()
                .url(requireNotNull(session.baseUrl.resolve(endpoint)))
                .header("Authorization", "Bearer $accessToken")
                .get()
                .build(),
        )
        // Cancels the blocking call if the calling coroutine is cancelled.
        val cancellation = cancelCallWithCoroutine(call)
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body ?: return null
                val source = body.source()
                // request returns true once that many bytes are buffered, so at most limit plus
                // one byte is read. A body of 2,097,152 bytes passes, while 2,097,153 bytes
                // throws.
                if (source.request(MAX_RESPONSE_BYTES + 1L)) throw IOException("Recovery response too large")
                return JSONObject(source.readUtf8())
            }
        } finally {
            // Runs on success, early return or exception alike.
            cancellation.cancel()
        }
    }

    /**
     * For example, an uppercase id comes back in lowercase, so equal ids compare equal as strings.
     */
    private fun String.requireCanonicalUuid(): String = UUID.fromString(this).toString()

    companion object {
        // Counted in UTF-16 chars of the decoded content, not bytes.
        private const val MAX_CONTENT_CHARS = 2_000_000
        // 2 × 1024 × 1024 = 2,097,152 bytes.
        private const val MAX_RESPONSE_BYTES = 2L * 1024L * 1024L
    }
}
