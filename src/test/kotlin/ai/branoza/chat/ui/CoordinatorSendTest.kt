/*
 * Drives UiChatCoordinator end to end against the server that StandInRule holds. Each test logs in
 * afresh, queues one message in a new chat, and drains the queue either directly or through
 * WorkManager. It then reads the chat's single assistant message back from the coordinator's dao.
 * Settings on the server made before the send shape the reply: streamBytesPerTick slows the stream
 * so a stop can land part way through, and cutNextStreamAfterDeltas drops the connection before
 * the terminal frames, which leaves the operation unknown until recoverUnknown runs.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.StandInRule
import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity
import ai.branoza.chat.outbox.TextOutboxScheduler
import ai.branoza.chat.outbox.TextOutboxWorker
import android.content.Context
import android.net.ConnectivityManager
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Sends through UiChatCoordinator as the app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CoordinatorSendTest {
    @get:Rule val standIn = StandInRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var coordinator: UiChatCoordinator
    private lateinit var accountId: String

    /**
     * Runs before every test, so each test gets its own coordinator and a freshly logged-in
     * account id.
     */
    @Before
    fun logIn() = runBlocking {
        coordinator = UiChatCoordinator.open(context)
        // The cast throws if login returns anything but Authenticated, so a failed login fails the
        // test here in setup rather than later in a send.
        accountId = (coordinator.login("anna@branoza.test", "anna-stand-in-1") as AuthResult.Authenticated).identity.accountId
        coordinator.refreshModels(accountId)
    }

    /**
     * single throws unless the chat holds exactly one assistant message. Each test sends once per
     * chat, so a missing or extra answer fails here.
     */
    private suspend fun assistantOf(chatId: String): MessageEntity =
        coordinator.dao.getMessages(accountId, chatId).single { it.role == "assistant" }


    @Test
    fun textInANewChatFinishesWithTheStreamedReply() = runBlocking {
        val chatId = coordinator.createChat(accountId)
        coordinator.enqueue(accountId, chatId, "stand-in-fast", "Привет, **мир**", null)
        // drain is awaited inside runBlocking, so the checks below see whatever it has stored.
        coordinator.drain(accountId)

        val assistant = assistantOf(chatId)
        assertEquals("succeeded", assistant.status)
        // The server's modelReply opens the answer with the serving model's display name in bold
        // and then restates the prompt with its markdown unchanged, so both must appear.
        assertTrue(assistant.content, assistant.content.contains("Привет, **мир**") && assistant.content.contains("Stand-in Fast"))
        assertNotNull(coordinator.dao.getChat(accountId, chatId)!!.serverId)
    }

    @Test
    fun stopDuringTheStreamLeavesItStopped() = runBlocking {
        // The server's stream() throttles the body to this many bytes per tick, so the answer
        // arrives slowly enough for the stop below to land while content is still coming in.
        standIn.server.streamBytesPerTick = 8
        val chatId = coordinator.createChat(accountId)
        coordinator.enqueue(accountId, chatId, "stand-in-fast", "Длинный ответ, пожалуйста", null)
        // drain runs in parallel on the IO dispatcher, so this coroutine can watch the stored
        // answer and stop it part way through; await then waits for drain to end.
        val drain = async(Dispatchers.IO) { coordinator.drain(accountId) }
        // Polls every 20 ms, for at most 20 s, until some content is stored, so the stop hits an
        // answer that is already partly written.
        withTimeout(20_000) { while (assistantOf(chatId).content.isEmpty()) delay(20) }
        assertEquals(UiChatCoordinator.StopResult.STOP_REQUESTED, coordinator.stopGeneration(accountId, chatId))
        drain.await()

        val assistant = assistantOf(chatId)
        assertEquals("stopped", assistant.status)
        assertTrue(assistant.content.isNotEmpty())
    }

    @Test
    fun aStreamCutBeforeItsTerminalIsUnknownUntilRecovered() = runBlocking {
        // With this set, stream() ends the body after the second content delta while
        // Content-Length announces the full stream, and then drops the connection, so neither the
        // finish frame nor [DONE] arrives.
        standIn.server.cutNextStreamAfterDeltas = 2
        val chatId = coordinator.createChat(accountId)
        coordinator.enqueue(accountId, chatId, "stand-in-fast", "Оборвись", null)
        assertEquals(UiChatCoordinator.DrainResult.UNKNOWN, coordinator.drain(accountId))
        assertEquals("unknown", coordinator.dao.unknownOperations(accountId).single().state)

        // The server's send() stores the complete answer before the stream is cut, so recovery can
        // still bring back the whole reply, prompt included.
        assertTrue(coordinator.recoverUnknown(accountId))
        val assistant = assistantOf(chatId)
        assertEquals("succeeded", assistant.status)
        assertTrue(assistant.content, assistant.content.contains("Оборвись"))
    }

    /** The device reports its connected network to whoever waits for one (Robolectric's does not). */
    private fun networkIsUp() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // Only callbacks registered at the time of the call are reached, which is why the polling
        // loop below calls this on every pass.
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
        }
    }

    @Test
    fun theScheduledWorkerDrainsAQueuedSend() = runBlocking {
        val chatId = coordinator.createChat(accountId)
        val chat = coordinator.dao.getChat(accountId, chatId)!!
        val requestId = java.util.UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        // The user and assistant local ids share the request id, with u- and a- prefixes; both
        // rows start as queued.
        val user = MessageEntity(accountId = accountId, localId = "u-$requestId", chatLocalId = chatId, serverId = null, role = "user", content = "Из фона", createdAt = now, status = "queued", model = "stand-in-fast")
        // The assistant copy changes only the id, the role, the empty content and a createdAt one
        // millisecond later.
        val assistant = user.copy(localId = "a-$requestId", role = "assistant", content = "", createdAt = now + 1)
        // The payload is shaped as the server's send() reads it: a request_id, a model, and
        // messages whose last entry has role user. With no chat_id, the server creates a new chat
        // titled from the text.
        val payload = JSONObject().put("request_id", requestId).put("model", "stand-in-fast").put("route_mode", "chat")
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "Из фона")))
        val operation = OutboxEntity(accountId = accountId, requestId = requestId, chatLocalId = chatId, userMessageLocalId = user.localId, assistantMessageLocalId = assistant.localId, payloadJson = payload.toString(), createdAt = now)
        // Stores the rows by running the task directly, with the session's current generation and
        // no earlier messages, instead of going through enqueue.
        EnqueueMessageTask(coordinator, accountId, coordinator.session.generation(), chatId, chat, emptyList(), user, assistant, operation, "Из фона", now).run()

        val work = WorkManager.getInstance(context)
        // The login's own work is dropped, so this one is not chained behind its retries.
        work.cancelAllWorkByTag(TextOutboxWorker::class.java.name).result.get()
        TextOutboxScheduler.schedule(context, accountId).result.get()
        val info = withTimeout(90_000) {
            var done: WorkInfo? = null
            while (done == null) {
                networkIsUp()
                // Stays null until every work item tagged with the worker's class name has
                // finished; the last item in that list is the one checked.
                done = work.getWorkInfosByTag(TextOutboxWorker::class.java.name).get().takeIf { all -> all.all { it.state.isFinished } }?.last()
                delay(50)
            }
            done
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertEquals("succeeded", assistantOf(chatId).status)
    }
}
