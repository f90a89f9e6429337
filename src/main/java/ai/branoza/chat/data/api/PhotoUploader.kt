/*
 * Uploads a locally stored photo through a resumable server session: it creates or finds the
 * session, sends the file in PATCH chunks at a tracked offset, then completes it and stores the
 * returned attachment. upload serializes work behind a shared mutex, reserves a row through the
 * commit gate and hands it to attempt, which checks the file's size and SHA-256 before any network
 * call. Every database write goes through commitGate.withCurrent for the account and epoch, and a
 * null result there ends the attempt as SessionChanged. Server replies map to Complete,
 * RetryLater, Expired or Rejected, while IO, JSON and argument errors become a retry if the
 * session is still current.
 */
package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.ChatDao
import ai.branoza.chat.data.db.PhotoUploadEntity
import ai.branoza.chat.data.db.withConfirmedProgress
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * snapshot is read before and after every request, so an account or epoch change between them
 * aborts the call; onMeasuredSpeed receives bits per second, and only after a successful complete.
 */
class PhotoUploader(
    private val baseUrl: HttpUrl,
    private val client: OkHttpClient,
    private val snapshot: () -> SessionSnapshot,
    internal val dao: ChatDao,
    private val commitGate: SessionCommitGate,
    internal val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val onMeasuredSpeed: (Long) -> Unit = {},
) {

    private val json = "application/json; charset=utf-8".toMediaType()
    // Chunk bodies are sent raw with this type; create and recover bodies use the JSON type.
    private val binary = "application/octet-stream".toMediaType()

    // When refresh returns a result, it replaces the network attempt entirely, but a RetryLater
    // from it is still persisted like one from attempt.
    suspend fun upload(
        accountId: String,
        clientUploadId: String,
        epoch: Long,
        refresh: suspend () -> UploadResult? = { null },
    ): UploadResult = withContext(Dispatchers.IO) {
        // lock lives in the companion object, so every PhotoUploader instance in the process
        // shares it and only one upload runs at a time across them.
        lock.withLock {
            val now = nowMillis()
            // First: the upload to work on, if any; second: the stored row for reporting.
            val (reserved, existing) = commitGate.withCurrent(accountId, epoch) {
                // now is captured once, so the reservation and the retry-window check below use
                // the same instant.
                reserveAttempt(accountId, clientUploadId, now)
            } ?: return@withContext UploadResult.SessionChanged

            // With no reservation, a complete row reports Complete, a row still inside its retry
            // window reports RetryLater with its default delay, and anything else, including a
            // missing row, reports SessionChanged.
            if (reserved == null) {
                return@withContext when {
                    existing?.state == "complete" -> UploadResult.Complete
                    existing != null && existing.retryNotBefore > now -> UploadResult.RetryLater()
                    else -> UploadResult.SessionChanged
                }
            }
            val attemptResult = refresh() ?: attempt(reserved, accountId, epoch)
            // Only RetryLater results are written back via deferAttempt; if the session changed
            // before that write, the caller sees SessionChanged instead.
            if (attemptResult is UploadResult.RetryLater) {
                val retryPersisted = commitGate.withCurrent(accountId, epoch) {
                    deferAttempt(accountId, clientUploadId, attemptResult)
                }
                if (retryPersisted == null) return@withContext UploadResult.SessionChanged
            }
            attemptResult
        }
    }

    // Each early return leaves the row at the last state saved through the commit gate, so the
    // next call resumes from there.
    private suspend fun attempt(start: PhotoUploadEntity, accountId: String, epoch: Long): UploadResult { return try {
        var entity = start
        val source = File(entity.filePath)
        // The file must still exist with exactly the recorded size; a missing or resized file is
        // rejected with 422, not retried.
        if (!source.isFile || source.length() != entity.size) {
            return UploadResult.Rejected(422)
        }
        // A recorded size of zero or less is rejected even when the file matches it.
        if (entity.size <= 0) return UploadResult.Rejected(422)

        val digest = MessageDigest.getInstance("SHA-256")
        source.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                // Checking cancellation per 64 KiB block lets a cancelled coroutine stop hashing a
                // large file early.
                coroutineContext.ensureActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so 0x0A becomes
        // "0a" and the 32-byte digest becomes 64 characters that must equal the stored sha256
        // exactly.
        val actualHash = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        if (actualHash != entity.sha256) return UploadResult.Rejected(422)

        // Set when the session was looked up by client id, which may legitimately change its identity.
        var lookedUp = false
        // queued creates a session, creating or uploading finds the existing one, and any other
        // state is rejected with 409.
        val response = when (entity.state) {
            "queued" -> {
                // The row moves to creating before the POST, so if the request's outcome is lost,
                // the next attempt looks the session up by client id instead of posting again.
                val next = entity.copy(state = "creating")
                val saved = commitGate.withCurrent(accountId, epoch) {
                    dao.savePhotoProgress(entity, next)
                } ?: return UploadResult.SessionChanged
                // A false from savePhotoProgress ends this attempt as a retry or session change,
                // not an error.
                if (!saved) return retryOrSessionChanged(accountId, epoch)
                entity = next
                val created = request(
                    accountId, epoch,
                    "files/photo-uploads",
                    "POST",
                    createBody(entity)
                )
                // A 429 or 503 marked not-created puts the row back through
                // requeueRefusedPhotoCreate, so a later attempt posts afresh; the response still
                // reaches handleNonSuccess below and becomes a RetryLater.
                if ((created.status == 429 || created.status == 503) &&
                    created.createOutcome == "not-created"
                ) {
                    val requeued = commitGate.withCurrent(accountId, epoch) {
                        dao.requeueRefusedPhotoCreate(entity)
                    } ?: return UploadResult.SessionChanged
                    if (!requeued) return retryOrSessionChanged(accountId, epoch)
                }
                created
            }

            "creating", "uploading" -> {
                // Only an uploading row has a session id to query; a creating row goes straight to
                // the client-id lookup. requireNotNull throws IllegalArgumentException, which the
                // catch turns into a retry.
                val existing = if (entity.state == "uploading") {
                    val sessionId = requireNotNull(entity.sessionId)
                    request(
                        accountId, epoch,
                        "files/photo-uploads/$sessionId",
                        "GET",
                        null
                    )
                } else {
                    null
                }
                // Any status but 404 or 410, errors included, is used as the response; only a
                // missing or expired session triggers the lookup.
                if (existing != null && existing.status != 404 && existing.status != 410) {
                    existing
                } else {
                    // The session is unknown or gone: look it up by the client id instead.
                    require(CLIENT_UPLOAD_ID.matches(entity.clientUploadId))
                    // A client id failing the pattern check above throws IllegalArgumentException
                    // and becomes a retry. The 410 body is read here so its detail code can be
                    // inspected.
                    val byClient = request(
                        accountId, epoch,
                        "files/photo-uploads/by-client/${entity.clientUploadId}",
                        "GET",
                        null,
                        readExpiryProof = true
                    )
                    lookedUp = true
                    // A 404 means no session exists under this client id yet, so the attempt
                    // retries after any Retry-After.
                    if (byClient.status == 404) return retryResponse(byClient)
                    // Only a 410 whose detail.code is photo_upload_no_session triggers the recover
                    // POST with the create body; other 410s fall through and end as Expired.
                    if (byClient.status == 410 && byClient.expiryCode() == "photo_upload_no_session") {
                        request(
                            accountId, epoch,
                            "files/photo-uploads/recover",
                            "POST",
                            createBody(entity)
                        )
                    } else {
                        byClient
                    }
                }
            }

            else -> return UploadResult.Rejected(409)
        }

        // Passing 0 for both offsets means any 409 here ends as Rejected(409), whatever
        // Upload-Offset it carries.
        if (response.status !in 200..299) return handleNonSuccess(response, 0, 0)
        val state = parseState(response.body, entity.size)
        val next = entity.copy(
            sessionId = state.id,
            offset = state.offset,
            state = "uploading"
        )
        // A different session id is accepted only after a client-id lookup or recovery; on any
        // other path it throws and becomes a retry.
        val identityChanged = entity.sessionId != null && state.id != entity.sessionId
        if (identityChanged && !lookedUp) throw IOException("Unexpected upload identity")
        val sessionSaved = commitGate.withCurrent(accountId, epoch) {
            savePhotoAttempt(identityChanged, entity, state, next)
        } ?: return UploadResult.SessionChanged
        if (!sessionSaved) return retryOrSessionChanged(accountId, epoch)
        // next is passed through withConfirmedProgress only when the session id stayed the same.
        entity = if (!identityChanged) next.withConfirmedProgress() else next
        // If the server already reports an attachment, the upload finishes without sending bytes
        // or calling complete.
        state.attachment?.let { return finish(entity, it, accountId, epoch) }

        val sessionId = state.id
        // Speed is measured from where this attempt starts sending, so bytes confirmed by earlier
        // attempts are not counted.
        val uploadMeasureStartOffset = entity.offset
        val uploadMeasureStartedAt = SystemClock.elapsedRealtime()
        val chunkPolicy = UploadChunkPolicy()
        var chunkBytes = UploadChunkPolicy.MIN_CHUNK_BYTES

        RandomAccessFile(source, "r").use { file ->
            while (entity.offset < entity.size) {
                coroutineContext.ensureActive()
                // The session is rechecked before each chunk, so an account or epoch change stops
                // the loop between chunks.
                if (!isCurrent(accountId, epoch)) return UploadResult.SessionChanged
                file.seek(entity.offset)
                // The last chunk is clipped to what remains: with 10,000 bytes left and a chunk
                // size of 65,536, 10,000 are read.
                val toRead =
                    minOf(chunkBytes.toLong(), entity.size - entity.offset).toInt()
                val data = ByteArray(toRead)
                file.readFully(data)
                val chunkStartedAt = SystemClock.elapsedRealtime()
                // Upload-Offset carries the local offset, so the server can refuse a chunk that
                // does not continue where it stands.
                val response = request(
                    accountId,
                    epoch,
                    "files/photo-uploads/$sessionId",
                    "PATCH",
                    data.toRequestBody(binary),
                    expectedOffset = entity.offset
                )
                if (response.status !in 200..299) {
                    if (response.status == 404 || response.status == 410) return retryResponse(response)
                    val serverOffset = response.offset
                    // A 409 naming a different, in-range server offset stores that offset and
                    // retries: local 3,000,000 with server 2,500,000 saves 2,500,000, and the next
                    // attempt resumes there.
                    if (response.status == 409 && serverOffset != null &&
                        serverOffset in 0..entity.size && serverOffset != entity.offset
                    ) {
                        val reconciled = entity.copy(offset = serverOffset)
                        val corrected = commitGate.withCurrent(accountId, epoch) {
                            dao.savePhotoProgress(entity, reconciled)
                        } ?: return UploadResult.SessionChanged
                        if (!corrected) return retryOrSessionChanged(accountId, epoch)
                        return retryResponse(response)
                    }
                    // A 409 that agrees with the local offset lands here and is rejected.
                    return handleNonSuccess(response, entity.offset, entity.size)
                }
                val chunkState = parseState(response.body, entity.size)
                // The reply must echo this session and advance by exactly the bytes sent: 8,192
                // bytes from offset 16,384 must report 24,576.
                if (chunkState.id != sessionId || chunkState.offset != entity.offset + data.size) {
                    throw IOException("Invalid upload offset")
                }
                val progress = entity.copy(offset = chunkState.offset)
                val saved = commitGate.withCurrent(accountId, epoch) {
                    dao.savePhotoProgress(entity, progress)
                } ?: return UploadResult.SessionChanged
                if (!saved) return retryOrSessionChanged(accountId, epoch)
                // Progress is saved after every chunk, so an interrupted upload resumes from the
                // last confirmed chunk.
                entity = progress.withConfirmedProgress()
                val chunkElapsedMs = SystemClock.elapsedRealtime() - chunkStartedAt
                // Chunks under 200 ms leave the size unchanged. Throughput is bytes times 8,000
                // over milliseconds: 1,000,000 bytes in 500 ms gives 16,000,000 bits per second.
                if (chunkElapsedMs >= 200) {
                    chunkBytes = chunkPolicy.nextChunkBytes(
                        chunkBytes,
                        toRead.toLong() * 8_000L / chunkElapsedMs,
                    )
                }
            }
        }

        val complete = request(
            accountId,
            epoch,
            "files/photo-uploads/$sessionId/complete",
            "POST",
            ByteArray(0).toRequestBody(null)
        )
        // A missing or expired session at completion retries, whereas handleNonSuccess would
        // report Expired.
        if (complete.status == 404 || complete.status == 410) return retryResponse(complete)
        if (complete.status !in 200..299) return handleNonSuccess(
            complete,
            entity.offset,
            entity.size,
        )
        // The measured time covers every chunk of this attempt plus the complete call.
        reportMeasuredSpeed(
            confirmedChunkBytes = entity.size - uploadMeasureStartOffset,
            elapsedMs = SystemClock.elapsedRealtime() - uploadMeasureStartedAt,
        )
        finish(entity, JSONObject(complete.body), accountId, epoch)
    } catch (e: IOException) {
        retryOrSessionChanged(accountId, epoch)
    } catch (e: JSONException) {
        retryOrSessionChanged(accountId, epoch)
    } catch (e: IllegalArgumentException) {
        retryOrSessionChanged(accountId, epoch)
    }
    }

    // A session is current while the snapshot still resolves an identity for this account and
    // epoch.
    private fun isCurrent(accountId: String, epoch: Long): Boolean =
        snapshot().identityFor(accountId, epoch) != null

    // Shared by create and recover; only mime type, size, hash and client id vary per row.
    private fun createBody(entity: PhotoUploadEntity): RequestBody =
        JSONObject()
            .put("name", "photo.jpg")
            .put("mime_type", entity.mimeType)
            .put("size", entity.size)
            .put("sha256", entity.sha256)
            .put("client_upload_id", entity.clientUploadId)
            .put("auto_enhance", true)
            .put("details", false)
            .put("profile", "auto")
            .toString()
            .toRequestBody(json)

    // Rejects a reply whose size differs from the local file or whose offset lies outside 0..size;
    // UUID.fromString throws IllegalArgumentException on a malformed id, which the callers' catch
    // turns into a retry.
    private fun parseState(body: String, expectedSize: Long): ServerState {
        val json = JSONObject(body)
        val id = UUID.fromString(json.getString("id")).toString()
        val size = json.getLong("size")
        val offset = json.getLong("offset")
        if (size != expectedSize || offset !in 0..size) {
            throw IOException("Invalid upload state")
        }
        return ServerState(
            id = id,
            offset = offset,
            attachment = json.optJSONObject("attachment")
        )
    }

    // The handle from cancelCallWithCoroutine is cancelled in finally, whether the call returns or
    // throws.
    private suspend fun request(
        accountId: String,
        epoch: Long,
        path: String,
        method: String,
        body: RequestBody?,
        expectedOffset: Long? = null,
        readExpiryProof: Boolean = false
    ): Response {
        coroutineContext.ensureActive()
        // The token is taken from the snapshot at send time, and a missing identity throws before
        // any traffic.
        val current = snapshot().identityFor(accountId, epoch)
            ?: throw IOException("Session changed")
        val request = Request.Builder()
            .url(requireNotNull(baseUrl.resolve(path)))
            .header("Authorization", "Bearer ${current.accessToken}")
            .method(method, body?.singleAttempt())
            .apply { expectedOffset?.let { header("Upload-Offset", it.toString()) } }
            .build()
        val call = client.newCall(request)
        val cancelWithCoroutine = cancelCallWithCoroutine(call)
        return try {
            call.execute().use { response ->
                val source = response.body?.source()
                var responseBody = ""
                // Bodies are read only on success, or on a 410 when its proof of expiry is wanted.
                if (response.isSuccessful || readExpiryProof && response.code == 410) {
                    // request(limit + 1) is true only when more than 64 KiB are available, so
                    // larger bodies are refused before being read into a string.
                    if (source != null && source.request(MAX_RESPONSE_BYTES + 1)) {
                        throw IOException("Upload response too large")
                    }
                    responseBody = source?.readUtf8().orEmpty()
                }
                coroutineContext.ensureActive()
                // A reply arriving after the session changed is discarded by throwing, which
                // attempt maps to SessionChanged.
                if (!isCurrent(accountId, epoch)) throw IOException("Session changed")
                Response(
                    status = response.code,
                    body = responseBody,
                    retryAfter = response.header("Retry-After"),
                    offset = response.header("Upload-Offset")?.toLongOrNull(),
                    createOutcome = response.header("X-Photo-Create-Outcome")
                )
            }
        } finally {
            cancelWithCoroutine.cancel()
        }
    }

    private suspend fun finish(
        entity: PhotoUploadEntity,
        attachment: JSONObject,
        accountId: String,
        epoch: Long
    ): UploadResult {
        // The attachment id must be a UUID; blank url and thumb_url are stored as null, and a
        // false from completePhotoUpload ends as a retry if the session is still current.
        val attachmentId =
            UUID.fromString(attachment.getString("id")).toString()
        val completed = commitGate.withCurrent(accountId, epoch) {
            dao.completePhotoUpload(
                entity,
                attachmentId,
                attachment.optString("url").takeIf(String::isNotBlank),
                attachment.optString("thumb_url").takeIf(String::isNotBlank)
            )
        } ?: return UploadResult.SessionChanged
        if (completed) {
            return UploadResult.Complete
        }
        return retryOrSessionChanged(accountId, epoch)
    }

    private suspend fun retryOrSessionChanged(accountId: String, epoch: Long): UploadResult {
        // Cancellation is rethrown first, so a cancelled upload never reports a retry.
        coroutineContext.ensureActive()
        return if (isCurrent(accountId, epoch)) UploadResult.RetryLater()
        else UploadResult.SessionChanged
    }

    // When retryAfterMillis returns null, the delay is 0.
    private fun retryResponse(response: Response): UploadResult.RetryLater =
        UploadResult.RetryLater(retryAfterMillis(response.retryAfter, nowMillis()) ?: 0L)

    // A 409 with an in-range Upload-Offset retries if the server is elsewhere and is rejected if
    // it matches the local offset. Otherwise 408, 425, 429 and 5xx retry, 404 and 410 mean
    // Expired, and the rest are rejected with their status.
    private fun handleNonSuccess(response: Response, localOffset: Long, size: Long): UploadResult {
        val serverOffset = response.offset
        if (response.status == 409 && serverOffset != null && serverOffset in 0..size) {
            if (serverOffset != localOffset) {
                return retryResponse(response)
            }
            return UploadResult.Rejected(409)
        }
        return when (response.status) {
            408, 425, 429, in 500..599 -> retryResponse(response)

            404, 410 -> UploadResult.Expired
            else -> UploadResult.Rejected(response.status)
        }
    }

    private fun reportMeasuredSpeed(confirmedChunkBytes: Long, elapsedMs: Long) {
        // Under 4,096 bytes or 200 ms is too little to measure; 2,000,000 bytes over 1,000 ms
        // reports 16,000,000 bits per second.
        if (confirmedChunkBytes < 4_096 || elapsedMs < 200) return
        val bitsPerSecond = confirmedChunkBytes * 8_000L / elapsedMs
        if (bitsPerSecond > 0) onMeasuredSpeed(bitsPerSecond)
    }

    private data class Response(
        val status: Int,
        val body: String,
        val retryAfter: String?,
        val offset: Long?,
        val createOutcome: String?
    ) {
        /**
         * An empty or non-JSON body, or a code that is not a string, gives null.
         */
        fun expiryCode(): String? = try {
            JSONObject(body).optJSONObject("detail")?.opt("code") as? String
        } catch (e: JSONException) {
            null
        }
    }

    internal data class ServerState(
        val id: String,
        val offset: Long,
        val attachment: JSONObject?
    )

    companion object {
        private const val MAX_RESPONSE_BYTES = 64L * 1024L
        private val lock = Mutex()
        /**
         * Letters, digits, underscores and hyphens only, 1 to 128 characters, so the id stays one
         * path segment.
         */
        private val CLIENT_UPLOAD_ID = Regex("[A-Za-z0-9_-]{1,128}")
    }
}
