package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.SessionIdentity
import ai.branoza.chat.data.api.cancelCallWithCoroutine
import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.media.PhotoPreparer
import ai.branoza.chat.media.PhotoProfile
import android.net.Uri
import androidx.room.withTransaction
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

class UiChatCoordinator(
    val session: AuthSession,
    private val database: ChatDatabase,
    val dao: ChatDao,
    private val authMutex: Mutex,
    private val photoPreparer: PhotoPreparer,
    private val photoCleanup: Deferred<Unit>,
    val identity: StateFlow<SessionIdentity?>,
) {
    suspend fun rememberChat(accountId: String, chatId: String) {
        // Captured before waiting on the lock, so a session change while queued is still detected
        // inside the transaction.
        val capturedGeneration = session.generation()
        authMutex.withLock {
            database.withTransaction {
                // Checked inside the transaction under authMutex, so the session cannot change
                // between this check and the write.
                if (!session.isCurrent(accountId, capturedGeneration)) throw IllegalStateException("Сессия изменилась")
                val updated = dao.rememberLastChat(accountId, chatId)
                // Throwing here rolls back the transaction, leaving the stored last chat
                // untouched.
                if (!updated) throw IllegalStateException("Чат недоступен")
            }
        }
    }

    @Volatile
    private var measuredUploadBitsPerSecond: Long? = null

    suspend fun prepareAndUploadPhoto(accountId: String, uri: Uri, onProgress: (Float) -> Unit): DraftPhotoUpload {
        // Waits for earlier photo cleanup to finish before a new prepared file is created.
        photoCleanup.await()
        val generation = session.generation()
        if (!session.isCurrent(accountId, generation)) throw IllegalStateException("Сессия изменилась")
        val prepared = photoPreparer.prepare(uri, PhotoProfile.forUploadSpeed(measuredUploadBitsPerSecond))
        val preparedOwnedByOperation = true
        try {
            when (val forced = refreshForUi(session.snapshot())) {
                is AuthResult.Authenticated ->
                    if (forced.identity.accountId != accountId) throw IllegalStateException("Сессия изменилась")
                AuthResult.Unauthenticated, AuthResult.SessionChanged ->
                    throw IllegalStateException("Сессия истекла. Войдите снова.")
                else -> throw IllegalStateException("Не удалось обновить сессию. Повторите позже.")
            }
            // Null when the session moved past the generation captured before preparation,
            // including during the refresh.
            val tokenIdentity = session.snapshot().identityFor(accountId, generation)
                ?: throw IllegalStateException("Сессия изменилась")
            // Streams the prepared file and reports the share of bytes written.
            val body = object : RequestBody() {
                override fun contentType(): MediaType = "image/jpeg".toMediaType()

                override fun contentLength(): Long = prepared.file.length()

                override fun writeTo(sink: BufferedSink) {
                    val total = contentLength()
                    var written = 0L
                    prepared.file.source().use { source ->
                        val buffer = Buffer()
                        while (true) {
                            // At most 8192 bytes per step, so progress is reported once per chunk.
                            val read = source.read(buffer, 8192L)
                            if (read == -1L) break
                            sink.write(buffer, read)
                            written += read
                            // For example, 16384 of 65536 bytes written reports 0.25; an empty
                            // file reports 1.
                            onProgress(if (total > 0L) written.toFloat() / total else 1f)
                        }
                    }
                }
            }
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.jpg", body)
                .build()
            val request = Request.Builder()
                .url(requireNotNull(session.baseUrl.resolve("files/upload")))
                .header("Authorization", "Bearer ${tokenIdentity.accessToken}")
                .header("Accept", "application/json")
                .post(requestBody)
                .build()
            // The derived client keeps the shared client's settings but allows longer transfers
            // for large photos.
            val longCall = session.client.newBuilder().readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).callTimeout(150, TimeUnit.SECONDS).build().newCall(request)
            val callCancellation = longCall.cancelCallWithCoroutine()
            try {
                val uploaded = withContext(Dispatchers.IO) { longCall.uploaded(prepared) }
                return uploaded
            } finally {
                // Releases the cancellation hook whether the upload succeeds, fails or is
                // cancelled.
                callCancellation.cancel()
            }
        } catch (t: Throwable) {
            // A failed upload leaves no prepared file behind.
            if (preparedOwnedByOperation) prepared.file.delete()
            // Rethrown after deletion, including on coroutine cancellation, so callers still see
            // the original failure.
            throw t
        }
    }

}
