/*
 * Exercises photo attachments end to end through MainActivity. It covers picking a photo through a
 * faked picker result, uploading it either as a draft or in resumable chunks from the outbox,
 * sending it, and showing photos from server chats and from markdown. A generated JPEG is served
 * for a content URI through Robolectric's content-resolver shadow. Server state is set up and read
 * under standIn.server.lock, and the app's own record of an upload is read through the DAO behind
 * UiChatCoordinator. Most checks drain the server's recorded requests and compare paths, PATCH
 * offsets, hashes and send bodies.
 */
package ai.branoza.chat

import ai.branoza.chat.stubs.Attachment
import ai.branoza.chat.stubs.Chat
import ai.branoza.chat.stubs.Message
import ai.branoza.chat.ui.UiChatCoordinator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Random
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Screen tests of MainActivity against the stand-in server: photos attached, uploaded, sent and shown. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    private val photoUri: Uri = Uri.parse("content://ai.branoza.test.gallery/photos/1")

    /** A 640×480 JPEG with a gradient and some noise, so that the prepared photo spans several chunks. */
    private val jpeg: ByteArray = run {
        // The fixed seed makes the noise, and so the JPEG bytes, the same on every run.
        val random = Random(7)
        val pixels = IntArray(640 * 480) { i ->
            val (x, y, n) = Triple(i % 640, i / 640, random.nextInt(48))
            // Each channel adds a gradient and noise of 0 to 47, then wraps with % 256. For
            // example, x=320, y=240, n=10 gives rgb(137, 137, 58).
            Color.rgb((x * 255 / 640 + n) % 256, (y * 255 / 480 + n) % 256, (x + y + n) % 256)
        }
        val bitmap = Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888)
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** Taps the composer's photo button and answers the photo picker with the test JPEG. */
    private fun pickPhoto() {
        // The resolver shadow answers each read of photoUri with a fresh stream over the same
        // JPEG.
        shadowOf(app.activity.contentResolver).registerInputStreamSupplier(photoUri) { ByteArrayInputStream(jpeg) }
        app.awaitDescription("Прикрепить фото").performClick()
        app.waitForIdle()
        val activity = shadowOf(app.activity)
        // The photo button starts the picker for a result. The test takes that started intent and
        // answers it with RESULT_OK and photoUri as its data.
        val picker = activity.nextStartedActivityForResult
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photoUri))
        app.awaitDescription("Выбранное фото")
    }

    /** Types and sends once the button allows it (the model catalogue may still be loading). */
    private fun send(text: String) {
        app.awaitDescription("Сообщение").performTextInput(text)
        val sendable = hasContentDescription("Отправить") and isEnabled()
        app.waitUntil(60_000) { app.onAllNodes(sendable).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(sendable).performClick()
    }

    private fun coordinator(): UiChatCoordinator = runBlocking { UiChatCoordinator.open(app.activity) }

    /**
     * Lower-case hex of the SHA-256 digest, for comparison with the hash the app stored.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The requests the stand-in received so far, oldest first. */
    private fun requests(): List<RecordedRequest> = generateSequence { standIn.server.takeRequest() }.toList()

    /**
     * The Upload-Offset header of each PATCH, in order; a PATCH without the header fails on !!.
     */
    private fun patchOffsets(calls: List<RecordedRequest>) = calls.filter { it.method == "PATCH" }.map { it.getHeader("Upload-Offset")!!.toLong() }

    /**
     * Renders a request as "METHOD path" with the "/api/v1/" prefix removed, for example "POST
     * files/upload".
     */
    private fun RecordedRequest.call() = "$method ${requestUrl!!.encodedPath.removePrefix("/api/v1/")}"

    /** Waits up to a minute of real time: preparing and uploading a photo is slow on a loaded machine. */
    private fun awaitReplyWithPhoto() {
        app.waitUntil(60_000) { app.onAllNodes(hasText("Photo: image/jpeg", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPickedPhotoShowsInTheComposerAndCanBeRemoved() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        pickPhoto()
        app.onNodeWithContentDescription("Убрать фото").performClick()
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Выбранное фото")).fetchSemanticsNodes().isEmpty() }
        app.awaitDescription("Прикрепить фото")
    }

    @Test
    fun aPhotoWhoseDraftUploadFailedIsSentInChunksInTheBackgroundAndShown() {
        // With draft uploads refused, the photo can reach the server only through the chunked
        // upload that the send queues.
        standIn.server.refuseDraftUploads = true
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        pickPhoto()
        app.awaitText("Не удалось загрузить фото")
        send("Что на фото?")
        awaitReplyWithPhoto()
        app.awaitDescription("Фото")

        // single() proves that exactly one upload session was opened.
        val upload = synchronized(standIn.server.lock) { standIn.server.uploads.values.single() }
        val stored = upload.attachment!!.bytes
        val local = runBlocking { coordinator().dao.getPhotoUpload(upload.account.id, upload.clientUploadId)!! }
        // The local record must be complete and must match the bytes the server stored in both
        // size and hash.
        assertEquals("complete", local.state)
        assertEquals(local.size, stored.size.toLong())
        assertEquals(local.sha256, sha256(stored))
        val offsets = patchOffsets(requests())
        assertEquals(0L, offsets.first())
        // The first PATCH starts at 0, there are at least two of them, and each step between
        // offsets lies between 16 KiB and 64 KiB. The failure message lists the offsets.
        assertTrue(offsets.toString(), offsets.size >= 2 && offsets.zipWithNext { a, b -> b - a }.all { it in 16_384..65_536 })
    }

    @Test
    fun anUploadInterruptedAfterItsFirstChunkResumesFromTheServersOffset() {
        standIn.server.refuseDraftUploads = true
        // The server is set to interrupt the upload, so the send ends in the paused state shown
        // below.
        standIn.server.interruptUploadAtOffset = 1
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        pickPhoto()
        app.awaitText("Не удалось загрузить фото")
        send("Прервётся")
        app.waitUntil(60_000) { app.onAllNodes(hasText("Загрузка фото приостановлена")).fetchSemanticsNodes().isNotEmpty() }

        // Once the retry delay is over, the outbox's next run resumes the upload: here the one the app
        // starts when it opens again (the worker's backoff run does the same).
        val upload = synchronized(standIn.server.lock) { standIn.server.uploads.values.single() }
        val paused = runBlocking { coordinator().dao.getPhotoUpload(upload.account.id, upload.clientUploadId)!! }
        // The resume is triggered only after the stored retryNotBefore time has passed, measured
        // in real milliseconds.
        app.waitUntil(60_000) { System.currentTimeMillis() > paused.retryNotBefore }
        coordinator().kick(upload.account.id)
        awaitReplyWithPhoto()
        val calls = requests()
        // A GET on the upload session must appear among the calls, which is how the resume learns
        // the server's offset.
        assertTrue(calls.map { it.call() }.toString(), calls.any { it.method == "GET" && it.call().startsWith("GET files/photo-uploads/") })
        // The first chunk reached the server before the connection dropped: it is not sent again.
        val offsets = patchOffsets(calls)
        // The second PATCH starts at 16_384, so the 16 KiB first chunk the server kept is not sent
        // again.
        assertEquals(listOf(0L, 16_384L), offsets.take(2))
        // The offsets are already distinct and ascending, so no chunk was repeated and none went
        // backwards.
        assertEquals(offsets.distinct().sorted(), offsets)
    }

    @Test
    fun aPhotoUploadedAsADraftIsSentByItsServerId() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        pickPhoto()
        // The draft's progress ring goes once the upload is done.
        app.waitUntil(60_000) {
            // The draft upload counts as finished only when no progress indicator is left and the
            // server also holds an attachment.
            app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty() &&
                synchronized(standIn.server.lock) { standIn.server.attachments.isNotEmpty() }
        }
        send("Черновик")
        awaitReplyWithPhoto()

        val draft = synchronized(standIn.server.lock) { standIn.server.attachments.keys.single() }
        val calls = requests()
        // Exactly one draft upload and no chunked session took place. The send's first attachment
        // id is that draft's server id.
        assertEquals(1, calls.count { it.call() == "POST files/upload" })
        assertTrue(calls.none { it.call().startsWith("POST files/photo-uploads") })
        val sent = JSONObject(calls.single { it.call() == "POST chat/completions" }.body.readUtf8())
        assertEquals(draft, sent.getJSONArray("attachment_ids").getString(0))
    }

    @Test
    fun aPhotoInAChatFromTheServerIsDownloadedAndShown() {
        // Builds, under the lock, a server chat holding a user message with a photo attachment
        // whose content and thumbnail URLs use the server's file routes.
        synchronized(standIn.server.lock) {
            val server = standIn.server
            val anna = server.accounts.single { it.email == "anna@branoza.test" }
            val id = UUID.randomUUID().toString()
            val photo = Attachment(id, anna, "image/jpeg", jpeg, "https://chat.service.example/api/v1/files/$id/content", "https://chat.service.example/api/v1/files/$id/thumb")
            server.attachments[id] = photo
            val chat = Chat(UUID.randomUUID().toString(), anna, "Фото с другого устройства", System.currentTimeMillis())
            chat.messages += Message(UUID.randomUUID().toString(), "user", chat.createdAt, "Вот фото", listOf(photo))
            server.chats[chat.id] = chat
        }
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Меню").performClick()
        app.awaitText("Фото с другого устройства").performClick()
        app.awaitText("Вот фото")
        app.waitUntil(60_000) { app.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().isNotEmpty() }
        // The shown photo must have been fetched from the thumbnail route.
        assertTrue(requests().any { it.call().startsWith("GET files/") && it.call().endsWith("/thumb") })
    }

    @Test
    fun anImageInAMarkdownAnswerIsFetchedAndShown() {
        val id = UUID.randomUUID().toString()
        val url = "https://chat.service.example/api/v1/files/$id/content"
        synchronized(standIn.server.lock) {
            val anna = standIn.server.accounts.single { it.email == "anna@branoza.test" }
            // Both URLs point at the content route, so any fetch of this image hits GET
            // files/<id>/content.
            standIn.server.attachments[id] = Attachment(id, anna, "image/jpeg", jpeg, url, url)
        }
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        // The stand-in's answer restates the message, so the answer's markdown holds the image.
        send("![Схема]($url)")
        app.waitUntil(60_000) { app.onAllNodes(hasContentDescription("Схема")).fetchSemanticsNodes().isNotEmpty() }
        val seen = ArrayList<RecordedRequest>()
        // Each poll drains the recorded requests, so they are kept in seen across polls until the
        // content fetch turns up.
        app.waitUntil(60_000) { seen += requests(); seen.any { it.call() == "GET files/$id/content" } }
    }
}
