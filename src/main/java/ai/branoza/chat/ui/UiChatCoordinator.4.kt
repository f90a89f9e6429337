package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.api.SyncResult
import ai.branoza.chat.data.api.ChatSync
import ai.branoza.chat.data.api.cancelCallWithCoroutine
import ai.branoza.chat.data.db.ChatDao
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

class UiChatCoordinator(
    private val context: Context,
    private val session: AuthSession,
    private val dao: ChatDao,
    private val sync: ChatSync,
    private val identity: StateFlow<SessionIdentity?>
) {

    /** Request a server-side regeneration of an assistant message. */
    suspend fun regenerate(
        accountId: String,
        chatServerId: String,
        assistantServerId: String,
        modelId: String,
        reasoningLevel: String?
    ): RegenerateResult {
        val expectedSnapshot = session.snapshot()
        val generation = expectedSnapshot.generation
        if (!session.isCurrent(accountId, generation)) {
            return RegenerateResult.SessionChanged
        }
        if (!online()) {
            return RegenerateResult.Rejected("Нет подключения к серверу.")
        }
        val authResult = refreshForUi(expectedSnapshot)
        when (authResult) {
            is AuthResult.Authenticated -> {
                // A refresh can authenticate a different account than the one requested.
                if (authResult.identity.accountId != accountId) {
                    return RegenerateResult.SessionChanged
                }
            }
            AuthResult.SessionChanged, AuthResult.Unauthenticated ->
                return RegenerateResult.SessionChanged
            else -> return RegenerateResult.Rejected(
                "Не удалось обновить сессию. Повторите позже."
            )
        }
        val freshSnap = session.snapshot()
        // The token is taken only if the refreshed session still matches the generation captured
        // at the start; null means the account or session changed.
        val currentIdentity = freshSnap.identityFor(accountId, generation)
            ?: return RegenerateResult.SessionChanged

        // Find the local id for this server id.
        val localMsg = dao.getMessageByServerId(accountId, assistantServerId)
        // Without a local row there is nothing to attach the result to, so no request is sent.
        val localId = localMsg?.localId
            ?: return RegenerateResult.Rejected("Сообщение не найдено в локальной истории.")

        val bodyJson = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("model", modelId)
            .put("route_mode", "chat")
        // A null or blank level leaves the field out of the body.
        if (!reasoningLevel.isNullOrBlank()) bodyJson.put("reasoning_level", reasoningLevel)
        val bodyStr = bodyJson.toString()

        val request = try {
            val builder = Request.Builder()
            // requireNotNull turns a failed resolve into IllegalArgumentException, which is caught
            // below with the builder's own URL errors.
            val url = requireNotNull(
                session.baseUrl.resolve(
                    "chat/$chatServerId/messages/$assistantServerId/regenerate"
                )
            )
            builder
                .url(url)
                .header("Authorization", "Bearer ${currentIdentity.accessToken}")
                .header("Accept", "application/json")
                .post(bodyStr.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
        } catch (e: IllegalArgumentException) {
            return RegenerateResult.Rejected("Некорректный адрес запроса.")
        }

        val call = session.client.newCall(request)
        val cancelJob = cancelCallWithCoroutine(call)
        return try {
            withContext(Dispatchers.IO) {
                call.execute().use { response ->
                    when {
                        // The session may have switched while the call was in flight, so even a
                        // successful response is reported as SessionChanged once the generation is
                        // stale.
                        !session.isCurrent(accountId, generation) -> RegenerateResult.SessionChanged
                        response.isSuccessful -> RegenerateResult.Accepted(localId)
                        else -> RegenerateResult.Rejected(regenerateError(response.code))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into an Ambiguous result.
            throw e
        } catch (e: IOException) {
            // A network failure can happen after the server received the request, so the outcome
            // is unknown rather than rejected.
            RegenerateResult.Ambiguous
        } catch (e: IllegalArgumentException) {
            RegenerateResult.Ambiguous
        } finally {
            // Runs on every exit path, so the job from cancelCallWithCoroutine never outlives this
            // call.
            cancelJob.cancel()
        }
    }

    private fun regenerateError(code: Int): String = when (code) {
        // 409 and 451 share one message; 5xx codes get a generic one, and other codes show the
        // number.
        409, 451 -> "Сервер не разрешил перегенерацию. Обновите историю чата."
        402 -> "Недостаточно средств на балансе. Пополните счёт или выберите другую модель."
        429 -> "Слишком много запросов. Попробуйте позже."
        403 -> "Запрос недоступен на вашем тарифе. Проверьте лимиты или выберите другую модель."
        in 500..599 -> "Сервер недоступен. Попробуйте позже."
        else -> "Не удалось перегенерировать ответ (HTTP $code)."
    }


    /** Import the server-side chats of the account through syncChats. */
    suspend fun importServerChats(accountId: String): SyncResult {
        val snap = session.snapshot()
        if (!session.isCurrent(accountId, snap.generation)) return SyncResult.SessionChanged
        if (!online()) return SyncResult.Unavailable
        when (val auth = refreshForUi(snap)) {
            is AuthResult.Authenticated -> if (auth.identity.accountId != accountId) return SyncResult.SessionChanged
            AuthResult.SessionChanged, AuthResult.Unauthenticated -> return SyncResult.SessionChanged
            else -> return SyncResult.Unavailable
        }
        val result = sync.syncChats(accountId)
        // Best effort: a failed recovery does not change the sync result.
        runCatching { recoverUnknown(accountId) }
        return result
    }
}
