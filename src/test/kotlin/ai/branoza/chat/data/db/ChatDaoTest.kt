/*
 * Runs ChatDao on a fresh in-memory Room database for each test, seeded with one chat. The tests
 * cover a text send from queue to finish, a photo send held until its upload completes, chat
 * deletion blocked by a running operation, and a Flow of recent messages. The message and outbox
 * fixtures below belong to the seeded chat; copy renames them wherever a second one is needed.
 */
package ai.branoza.chat.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatDao_Impl on a real in-memory SQLite database, called the way the coordinator and sender call it. */
@RunWith(RobolectricTestRunner::class)
class ChatDaoTest {
    private lateinit var db: ChatDatabase
    private lateinit var dao: ChatDao

    private val chat = ChatEntity(ACCOUNT, CHAT, null, "Новый чат", 1_000, historyComplete = true)
    private val user = MessageEntity(ACCOUNT, "user-1", CHAT, null, "user", "Привет", 2_000, "queued", model = "m1")
    private val assistant = MessageEntity(ACCOUNT, "assistant-1", CHAT, null, "assistant", "", 2_001, "queued", model = "m1")
    private val payload = JSONObject().put("request_id", REQUEST).put("model", "m1")
        .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Привет")))
    /**
     * Its default state is one that nextQueued picks up, and the claim below raises its attempts
     * to 1.
     */
    private val operation = OutboxEntity(ACCOUNT, REQUEST, CHAT, user.localId, assistant.localId, payload.toString(), createdAt = 2_000)

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), ChatDatabase::class.java).build()
        dao = db.chatDao()
        // Room returns -1 for an insert it ignored, so the check stops the test early if the chat
        // row is missing.
        runBlocking { check(dao.insertChat(chat) != -1L) }
    }

    @After
    fun close() = db.close()

    @Test
    fun textSendGoesFromQueuedThroughStreamingToSucceeded() = runBlocking {
        dao.enqueueMessage(user, assistant, operation)
        // An older operation of another chat that is not due yet is passed over until it is.
        dao.insertChat(chat.copy(localId = "chat-2"))
        // This operation was created earlier (1_500) but is due only at 9_000. At 9_000 it is
        // picked first; at 5_000 it is skipped and the newer one comes back.
        val later = operation.copy(requestId = "request-2", chatLocalId = "chat-2", userMessageLocalId = "user-2", assistantMessageLocalId = "assistant-2", createdAt = 1_500, nextAttemptAt = 9_000)
        dao.enqueueMessage(user.copy(localId = "user-2", chatLocalId = "chat-2"), assistant.copy(localId = "assistant-2", chatLocalId = "chat-2"), later)
        assertEquals(0, dao.quarantineInvalidWork(ACCOUNT))
        assertEquals(later, dao.nextQueued(ACCOUNT, 9_000))

        val queued = dao.nextQueued(ACCOUNT, 5_000)!!
        assertEquals(operation, queued)
        // A claim succeeds only once, and a second claim of the same request changes no row. The
        // claim moves the operation to submitting with its first attempt counted.
        assertEquals(1, dao.claimQueued(ACCOUNT, REQUEST, queued.payloadJson))
        assertEquals(0, dao.claimQueued(ACCOUNT, REQUEST, queued.payloadJson))
        assertEquals(operation.copy(state = "submitting", attempts = 1), dao.getOutbox(ACCOUNT, REQUEST))
        assertNull(dao.nextQueued(ACCOUNT, 5_000))

        // While the operation runs, stream updates write the partial text and reasoning to the
        // assistant message and mark it streaming.
        assertTrue(dao.updateOperationStream(queued, "Здра", "думаю"))
        assertEquals(assistant.copy(content = "Здра", reasoning = "думаю", status = "streaming"), dao.getMessage(ACCOUNT, assistant.localId))

        val finished = assistant.copy(serverId = "srv-assistant", content = "Здравствуйте", reasoning = "думаю")
        // Finishing writes the final message with the given status and closes the outbox row,
        // leaving the chat with no active operation.
        dao.finishOperation(queued, finished, "succeeded")
        assertEquals(finished.copy(status = "succeeded"), dao.getMessage(ACCOUNT, assistant.localId))
        assertEquals(operation.copy(state = "succeeded", attempts = 1), dao.getOutbox(ACCOUNT, REQUEST))
        assertEquals(0, dao.activeOperations(ACCOUNT, CHAT))
        // The finished operation no longer streams.
        assertFalse(dao.updateOperationStream(queued, "x", null))
    }

    @Test
    fun photoSendWaitsForItsUploadUntilCompletePhotoUploadReleasesIt() = runBlocking {
        val attachment = AttachmentEntity(ACCOUNT, "attachment-1", user.localId, null, "/photos/p.jpg", "image/jpeg", 1_234, state = "queued")
        val upload = PhotoUploadEntity(ACCOUNT, "client-1", attachment.localId, "/photos/p.jpg", "ab".repeat(32), 1_234, "image/jpeg", createdAt = 2_000, state = "queued")
        // A waiting_photo operation is never handed out, not even at Long.MAX_VALUE. It can be
        // found only through its upload's client id.
        val waiting = operation.copy(state = "waiting_photo")
        dao.enqueuePhotoMessage(user, assistant, waiting, attachment, upload)

        assertEquals(0, dao.quarantineInvalidWork(ACCOUNT))
        assertNull(dao.nextQueued(ACCOUNT, Long.MAX_VALUE))
        assertEquals(waiting, dao.waitingForPhoto(ACCOUNT, upload.clientUploadId))
        assertEquals(listOf(upload), dao.pendingPhotoUploads(ACCOUNT))

        // The uploader's steps: create the session, then upload into it.
        val creating = upload.copy(state = "creating")
        // Each step passes the row as last read and the row to write, so the next step starts from
        // what this one wrote.
        assertTrue(dao.savePhotoProgress(upload, creating))
        val uploading = creating.copy(state = "uploading", sessionId = SESSION)
        assertTrue(dao.savePhotoProgress(creating, uploading))
        assertEquals(0, dao.quarantineInvalidWork(ACCOUNT))
        assertNull(dao.nextQueued(ACCOUNT, Long.MAX_VALUE))

        // This one call releases the operation to queued with the server photo id in its payload
        // and completes the attachment with its id and URL. It also sets the upload's offset to
        // the full 1_234 bytes and drops the upload from the pending list.
        assertTrue(dao.completePhotoUpload(uploading, SERVER_PHOTO, "https://files/p.jpg", null))
        val released = dao.nextQueued(ACCOUNT, 5_000)!!
        assertEquals(REQUEST, released.requestId)
        assertEquals("queued", released.state)
        assertEquals(SERVER_PHOTO, JSONObject(released.payloadJson).getJSONArray("attachment_ids").getString(0))
        assertEquals(attachment.copy(serverId = SERVER_PHOTO, url = "https://files/p.jpg", state = "complete"), dao.getAttachment(ACCOUNT, attachment.localId))
        assertEquals(uploading.copy(offset = 1_234, state = "complete"), dao.getPhotoUpload(ACCOUNT, upload.clientUploadId))
        assertEquals(emptyList<PhotoUploadEntity>(), dao.pendingPhotoUploads(ACCOUNT))
        assertEquals(0, dao.quarantineInvalidWork(ACCOUNT))
        assertEquals(1, dao.claimQueued(ACCOUNT, REQUEST, released.payloadJson))
    }

    @Test
    fun deleteChatIfIdleRefusesWhileAnOperationRunsAndCascadesOtherwise() = runBlocking {
        dao.enqueueMessage(user, assistant, operation)
        // An uploaded attachment on the user message, so the cascade below must remove attachments
        // too.
        dao.insertAttachment(AttachmentEntity(ACCOUNT, "attachment-1", user.localId, "srv-photo", null, "image/jpeg", 10, state = "complete"))
        // The claimed operation counts as running, and that is what blocks the deletion.
        assertEquals(1, dao.claimQueued(ACCOUNT, REQUEST, operation.payloadJson))

        assertFalse(dao.deleteChatIfIdle(ACCOUNT, CHAT))
        assertNotNull(dao.getChat(ACCOUNT, CHAT))
        assertEquals(2, dao.getMessages(ACCOUNT, CHAT).size)
        assertNotNull(dao.getOutbox(ACCOUNT, REQUEST))

        // Stopping the operation with its partial text ends it. After that, the chat, both
        // messages, the attachment and the outbox row are all deleted.
        assertTrue(dao.finishStoppedOperation(operation, "Здра", null))
        assertTrue(dao.deleteChatIfIdle(ACCOUNT, CHAT))
        assertNull(dao.getChat(ACCOUNT, CHAT))
        assertEquals(emptyList<MessageEntity>(), dao.getMessages(ACCOUNT, CHAT))
        assertNull(dao.getAttachment(ACCOUNT, "attachment-1"))
        assertNull(dao.getOutbox(ACCOUNT, REQUEST))
    }

    @Test
    fun observeRecentMessagesEmitsTheNewestOnAWrite() = runBlocking {
        val older = MessageEntity(ACCOUNT, "old-1", CHAT, "srv-old", "user", "Раньше", 1_500, "sent")
        dao.insertMessage(older)
        // Unlimited, so the collector's send never suspends on emissions the test has not read
        // yet.
        val emissions = Channel<List<MessageEntity>>(Channel.UNLIMITED)
        // Collecting on Dispatchers.Default keeps runBlocking's own thread free for the DAO calls
        // and the receives.
        val collector = launch(Dispatchers.Default) {
            dao.observeRecentMessages(ACCOUNT, CHAT, 2).collect { emissions.send(it) }
        }
        try {
            assertEquals(listOf(older), withTimeout(5_000) { emissions.receive() })
            dao.enqueueMessage(user, assistant, operation)
            // The two newest, oldest first; fails by timeout if the write is never observed.
            withTimeout(5_000) { while (emissions.receive() != listOf(user, assistant)) Unit }
        } finally {
            // The collection never ends by itself, and runBlocking waits for its children, so
            // without this cancel the test would not return.
            collector.cancel()
        }
    }

    private companion object {
        const val ACCOUNT = "account-1"
        const val CHAT = "chat-1"
        const val REQUEST = "0f8fad5b-d9cb-469f-a165-70867728950e"
        const val SESSION = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
        const val SERVER_PHOTO = "6ba7b810-9dad-11d1-80b4-00c04fd430c8"
    }
}
