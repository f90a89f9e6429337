/*
 * Checks the upload rules at their edges, then runs a whole resumable upload through PhotoUploader
 * against a MockWebServer. An in-memory Room database holds the queued photo message. The server's
 * dispatcher keeps the received bytes in a buffer and answers any offset mismatch with a 409
 * carrying the offset it holds. The test moves a lambda clock to step the uploader past its retry
 * deadline.
 */
package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity
import ai.branoza.chat.data.db.PhotoUploadEntity
import ai.branoza.chat.data.db.photoRetryDelay
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.Random
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the photo upload rests on: chunk sizes, retry delays and the server's offset after a 409. */
@RunWith(RobolectricTestRunner::class)
class PhotoUploadRulesTest {
    @Test
    fun chunksDoubleOnAFastLinkAndHalveOnASlowOneWithin16And64KiB() {
        val policy = UploadChunkPolicy()
        // At 600_000 a 16 KiB chunk doubles to 32 KiB, at 80_000 a 48 KiB chunk halves to 24 KiB,
        // and at 300_000 it stays the same. Results are held within 16 and 64 KiB, so 1 MiB comes
        // back as 64 KiB and 16 KiB never shrinks further.
        assertEquals(32 * 1024, policy.nextChunkBytes(16 * 1024, 600_000))
        assertEquals(64 * 1024, policy.nextChunkBytes(64 * 1024, 10_000_000))
        assertEquals(24 * 1024, policy.nextChunkBytes(48 * 1024, 80_000))
        assertEquals(16 * 1024, policy.nextChunkBytes(16 * 1024, 1_000))
        assertEquals(48 * 1024, policy.nextChunkBytes(48 * 1024, 300_000))
        assertEquals(64 * 1024, policy.nextChunkBytes(1 shl 20, 300_000))
    }

    @Test
    fun retriesWaitHalfAMinuteThenAMinuteThenAQuarterHourAndRetryAfterAtMostTwoMinutes() {
        // Attempt 1 waits 30 s and attempt 2 one minute. Attempt 3 and every later one, 9
        // included, waits a quarter hour.
        assertEquals(listOf(30_000L, 60_000L, 900_000L, 900_000L), listOf(1, 2, 3, 9).map(::photoRetryDelay))
        // A Retry-After given in seconds is taken as is, up to a cap of 120 s, so 3600 becomes
        // 120_000 ms.
        assertEquals(10_000L, retryAfterMillis("10"))
        assertEquals(120_000L, retryAfterMillis("3600"))
        // The date form is measured from now: 00:01:00 is 60_000 ms after the epoch, and
        // subtracting a now of 15_000 leaves 45_000.
        assertEquals(45_000L, retryAfterMillis("Thu, 01 Jan 1970 00:01:00 GMT", nowMillis = 15_000))
    }

    /**
     * The server already holds the first chunk (its answer was lost) when the device sends offset 0:
     * the 409's offset is stored, the retry waits out its delay, and the next attempt goes on from there.
     */
    @Test
    fun a409NamingTheServersOffsetIsStoredAndTheNextAttemptResumesFromIt() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val db = Room.inMemoryDatabaseBuilder(context, ChatDatabase::class.java).build()
        val dao = db.chatDao()
        val bytes = ByteArray(40_000).also(Random(3)::nextBytes)
        val file = File(context.filesDir, "photo.jpg").apply { writeBytes(bytes) }
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val held = ByteArrayOutputStream()
        val patches = ArrayList<Long>()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every answer reports the offset as the number of bytes held so far.
                val state = JSONObject().put("id", SESSION).put("size", bytes.size).put("offset", held.size())
                val path = request.requestUrl!!.encodedPath
                // A path ending in /complete finishes the upload, POST creates the session and GET
                // reports its state. Any other request is taken as a chunk.
                return when {
                    path.endsWith("/complete") -> MockResponse().setBody(JSONObject().put("id", SERVER_PHOTO).toString())
                    request.method == "POST" -> MockResponse().setResponseCode(201).setBody(state.toString())
                    request.method == "GET" -> MockResponse().setBody(state.toString())
                    else -> {
                        val offset = request.getHeader("Upload-Offset")!!.toLong().also(patches::add)
                        // On the first chunk, the server acts as if it had already stored the
                        // first 16_384 bytes, as when an answer is lost on the way back.
                        if (held.size() == 0) held.write(bytes, 0, 16_384)
                        // A chunk is accepted only at exactly the held offset. Otherwise the 409
                        // carries that offset in Upload-Offset.
                        if (offset != held.size().toLong()) {
                            MockResponse().setResponseCode(409).setHeader("Upload-Offset", held.size())
                        } else {
                            held.write(request.body.readByteArray())
                            MockResponse().setBody(state.put("offset", held.size()).toString())
                        }
                    }
                }
            }
        }
        server.start()
        try {
            dao.insertChat(ChatEntity(ACCOUNT, CHAT, null, "Новый чат", 1_000, historyComplete = true))
            val user = MessageEntity(ACCOUNT, "user-1", CHAT, null, "user", "Фото", 2_000, "queued", model = "m1")
            val assistant = user.copy(localId = "assistant-1", role = "assistant", content = "", createdAt = 2_001)
            val payload = JSONObject().put("request_id", REQUEST).put("model", "m1")
                .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Фото")))
            val operation = OutboxEntity(ACCOUNT, REQUEST, CHAT, user.localId, assistant.localId, payload.toString(), state = "waiting_photo", createdAt = 2_000)
            val attachment = AttachmentEntity(ACCOUNT, "attachment-1", user.localId, null, file.path, "image/jpeg", bytes.size.toLong(), state = "queued")
            val upload = PhotoUploadEntity(ACCOUNT, CLIENT, attachment.localId, file.path, sha, bytes.size.toLong(), "image/jpeg", createdAt = 2_000, state = "queued")
            // Stores the two messages, the waiting_photo operation, the attachment and the upload
            // row together, as a photo send does.
            dao.enqueuePhotoMessage(user, assistant, operation, attachment, upload)

            val snapshot = { SessionSnapshot(SessionIdentity(ACCOUNT, "token"), 1) }
            // The uploader reads the time through the lambda below, so changing now moves its
            // clock without any waiting.
            var now = 1_000_000L
            val uploader = PhotoUploader(server.url("/api/v1/"), OkHttpClient(), snapshot, dao, SessionCommitGate(Mutex(), snapshot), { now })

            // The chunk at offset 0 meets the 409, so this attempt ends early. It leaves behind
            // the server's offset and a deadline 30 s ahead, which equals the first retry delay.
            assertEquals(UploadResult.RetryLater(), uploader.upload(ACCOUNT, CLIENT, 1))
            val resynced = dao.getPhotoUpload(ACCOUNT, CLIENT)!!
            assertEquals(16_384L, resynced.offset)
            assertEquals(now + 30_000, resynced.retryNotBefore)

            // One millisecond before the deadline, the uploader must return without sending
            // anything, as the unchanged request count shows.
            now = resynced.retryNotBefore - 1
            val requests = server.requestCount
            assertEquals(UploadResult.RetryLater(), uploader.upload(ACCOUNT, CLIENT, 1))
            assertEquals(requests, server.requestCount)

            now = resynced.retryNotBefore
            // After the refused chunk at 0, the 40_000 bytes go up in two chunks, at 16_384 and at
            // 32_768 (the last 7_232 bytes). The held bytes must equal the file, and completion
            // writes the server photo id into the outbox payload.
            assertEquals(UploadResult.Complete, uploader.upload(ACCOUNT, CLIENT, 1))
            assertEquals(listOf(0L, 16_384L, 32_768L), patches)
            assertArrayEquals(bytes, held.toByteArray())
            val released = JSONObject(dao.getOutbox(ACCOUNT, REQUEST)!!.payloadJson)
            assertEquals(SERVER_PHOTO, released.getJSONArray("attachment_ids").getString(0))
        } finally {
            server.shutdown()
            db.close()
        }
    }

    /**
     * Fixed ids shared by the seeded rows, the server's answers and the assertions.
     */
    private companion object {
        const val ACCOUNT = "account-1"
        const val CHAT = "chat-1"
        const val CLIENT = "client-1"
        const val REQUEST = "0f8fad5b-d9cb-469f-a165-70867728950e"
        const val SESSION = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
        const val SERVER_PHOTO = "6ba7b810-9dad-11d1-80b4-00c04fd430c8"
    }
}
