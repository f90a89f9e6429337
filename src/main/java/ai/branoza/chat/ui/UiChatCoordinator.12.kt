package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.ModelCatalog
import ai.branoza.chat.data.api.cancelCallWithCoroutine
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.data.db.ChatEntity
import androidx.room.withTransaction
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

class UiChatCoordinator(
    val session: AuthSession,
    val database: ChatDatabase,
    val dao: ChatDao,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val authMutex = Mutex()

    suspend fun refreshModels(accountId: String) {
        val expected = session.snapshot()
        val generation = expected.generation
        withContext(Dispatchers.IO) {
            if (!online()) throw IOException("Нет подключения")
            // The generation is fixed at entry, so any later session change makes this and the
            // later checks fail.
            if (expected.identityFor(accountId, generation) == null) throw IOException("Сессия изменилась")
            when (val result = refreshForUi(expected)) {
                is AuthResult.Authenticated -> {
                    // A refresh that lands on another account or bumps the generation must not
                    // store models.
                    if (result.identity.accountId != accountId ||
                        !session.isCurrent(accountId, generation)
                    ) throw IOException("Сессия изменилась")
                }
                AuthResult.Unauthenticated -> throw IOException("Сессия истекла")
                else ->
                    throw IOException("Не удалось обновить сессию")
            }
            // Re-read after the refresh so the request uses the token it produced for this
            // generation.
            val identity = session.snapshot()
                .identityFor(accountId, generation)
                ?: throw IOException("Сессия изменилась")
            val request = Request.Builder()
                .url(requireNotNull(session.baseUrl.resolve("chat/models")))
                .header("Authorization", "Bearer ${identity.accessToken}")
                .build()
            val call = session.client.newCall(request)
            // Cancels the call when the coroutine is cancelled.
            val cancellation = call.cancelCallWithCoroutine()
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) {
                        throw IOException("Не удалось загрузить модели (HTTP ${response.code})")
                    }
                    val body = response.body?.source()
                        ?: throw IOException("Пустой ответ моделей")
                    // Rejects bodies larger than 2 MiB before reading them.
                    if (body.request(2L * 1024L * 1024L + 1L)) {
                        // Reached when the source could buffer 2,097,153 bytes, one past the 2 MiB
                        // cap, so only bodies of at most 2,097,152 bytes are parsed.
                        throw IOException("Список моделей слишком велик")
                    }
                    val payload = JSONArray(body.readUtf8())
                    val fetchedAt = System.currentTimeMillis()
                    if (payload.length() > 10_000) {
                        throw IOException("Список моделей слишком велик")
                    }
                    val models = List(payload.length()) { index ->
                        ModelCatalog.entity(
                            accountId = accountId,
                            raw = payload.getJSONObject(index),
                            now = fetchedAt,
                        )
                    }
                    // Same lock as createChat, so catalog writes and chat creation do not
                    // interleave.
                    authMutex.withLock {
                        database.withTransaction {
                            storeModels(accountId, generation, models)
                        }
                    }
                }
            } finally {
                // Runs on success and on failure, so the cancellation hook never outlives the
                // call.
                cancellation.cancel()
            }
        }
    }

    suspend fun createChat(accountId: String): String {
        val generation = session.generation()
        check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
        val id = UUID.randomUUID().toString()
        return authMutex.withLock {
            database.withTransaction {
                // Checked again inside the lock and transaction because the session may change
                // while waiting for the lock.
                check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
                // -1 means no row was inserted; throwing here rolls back the transaction, so the
                // last chat is not remembered.
                check(
                    dao.insertChat(
                        ChatEntity(
                            accountId,
                            id,
                            null,
                            "Новый чат",
                            System.currentTimeMillis(),
                            pendingSync = true,
                        ),
                    ) != -1L,
                ) { "Check failed." }
                check(dao.rememberLastChat(accountId, id)) { "Check failed." }
                id
            }
        }
    }

}
