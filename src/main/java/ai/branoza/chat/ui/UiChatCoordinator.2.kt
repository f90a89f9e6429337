package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionCommitGate
import ai.branoza.chat.data.api.mergeDiagramMaps
import ai.branoza.chat.data.db.ChatDao
import java.io.IOException
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class UiChatCoordinator(
    private val session: AuthSession,
    val dao: ChatDao,
    internal val commitGate: SessionCommitGate,
) {
    // Stores the diagram spec under its block index in the message's diagram map, but only while
    // the account session that started the call is still the current one.
    suspend fun rememberDiagram(
        accountId: String,
        assistantLocalId: String,
        blockIndex: Int,
        spec: JSONObject,
    ): Boolean {
        // Only block indices 0 to 31 are stored; any other index returns false before the session
        // or database is touched.
        if (blockIndex < 0 || blockIndex >= 32) return false
        val generation = session.generation()
        // A call from a session that is no longer current returns early, and the same generation
        // is passed to the gate so the write is tied to the session seen here.
        if (!session.isCurrent(accountId, generation)) return false
        // A null result from the gate counts as not stored.
        return commitGate.withCurrent(accountId, generation) {
            val entity = dao.getMessage(accountId, assistantLocalId) ?: return@withCurrent false
            // The new spec goes in as a one-entry map keyed by the index as a string, e.g. block 3
            // becomes {"3": spec}.
            val merged = mergeDiagramMaps(
                entity.diagramsJson,
                JSONObject().put(blockIndex.toString(), spec).toString(),
            )
            // Reports success only when exactly one row was updated.
            dao.setMessageDiagrams(accountId, assistantLocalId, merged) == 1
        } ?: false
    }

    private suspend fun statusWire(accessToken: String, operationId: String, client: OkHttpClient): DiagramWire {
        val request = try {
            // URL-encoding keeps the operation id inside a single path segment, since "/" becomes
            // %2F.
            Request.Builder()
                .url(
                    requireNotNull(
                        session.baseUrl.resolve(
                            "diagram/operations/${URLEncoder.encode(operationId, Charsets.UTF_8.name())}",
                        ),
                    ),
                )
                .header("Authorization", "Bearer $accessToken")
                .header("Accept", "application/json")
                .get()
                .build()
        } catch (_: IllegalArgumentException) {
            return DiagramWire.Failure(DiagramResult.Rejected("Некорректный адрес проверки чертежа."))
        }
        return executeDiagramWire(request, client)
    }

    private suspend fun executeDiagramWire(
        request: Request,
        client: OkHttpClient,
    ): DiagramWire = withContext(Dispatchers.IO) {
        try {
            client.newCall(request).execute().use { response ->
                val code = response.code
                val body = response.body.string()
                if (code !in 200..299) return@use DiagramWire.Failure(
                    DiagramResult.Rejected(diagramError(code)),
                )
                DiagramWire.Response(body)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: IOException) {
            DiagramWire.Failure(DiagramResult.Transport)
        }
    }

    internal fun diagramError(status: Int) = when (status) {
        402 -> "Недостаточно средств на балансе. Пополните счёт или выберите другую модель."
        403 -> "Построение чертежа недоступно в выбранном режиме."
        404 -> "Сообщение недоступно для построения чертежа."
        409 -> "Построение прервано. Нажмите «Повторить», чтобы начать заново."
        422 -> "Не удалось построить чертёж по этому описанию."
        429 -> "Лимит построений исчерпан. Повторите позже."
        else -> "Сервер не построил чертёж (HTTP $status)."
    }
}
