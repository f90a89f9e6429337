/*
 * Drives MainActivity through the incognito chat under Robolectric and also checks
 * IncognitoStreamAccumulator on its own. The rule order matters: standIn (order 0) brings its
 * server up before the compose rule (order 1) launches the activity. The screen tests log in,
 * enter incognito, send, and wait for the stop button to go. They then read the app's Room tables
 * through UiChatCoordinator and the server's chat map to show that nothing was kept. The last two
 * tests feed SseEvent values straight into the accumulator, with no UI at all.
 */
package ai.branoza.chat

import ai.branoza.chat.data.api.SseEvent
import ai.branoza.chat.ui.IncognitoStreamAccumulator
import ai.branoza.chat.ui.UiChatCoordinator
import androidx.compose.ui.test.SemanticsMatcher
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** J45: the incognito chat on MainActivity against the stand-in, and its stream's rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IncognitoTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    /** Waits longer than the shared helpers: a stream on the loaded machine can take a while. */
    private fun await(matcher: SemanticsMatcher) =
        app.waitUntil(60_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun enterIncognitoAndSend(text: String) {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        // The catalogue's first model (auto) is chosen once the models have loaded; incognito
        // takes the first model that is not auto instead.
        await(hasText("Auto"))
        app.awaitDescription("Инкогнито").performClick()
        app.awaitText("Инкогнито-чат")
        app.awaitText("Stand-in Fast")
        app.onNodeWithContentDescription("Сообщение").performTextInput(text)
        app.awaitDescription("Отправить").performClick()
    }

    /**
     * The wait passes as soon as no node carries the stop description. It therefore returns at
     * once if the stop button has not shown yet, which is why the first test waits for answer text
     * before calling it.
     */
    private fun awaitStreamEnd() =
        app.waitUntil(60_000) { app.onAllNodes(hasContentDescription("Остановить")).fetchSemanticsNodes().isEmpty() }

    /**
     * Counts a table's rows with a raw query on the coordinator's Room database. The table name is
     * pasted into the SQL, so callers pass only the test's own literal names.
     */
    private fun rows(table: String): Int = runBlocking {
        UiChatCoordinator.open(ApplicationProvider.getApplicationContext()).database.openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM $table").use { it.moveToFirst(); it.getInt(0) }
    }

    @Test
    fun anIncognitoAnswerStreamsInMemoryOnlyAndLeavingReturnsToTheWorkspace() {
        enterIncognitoAndSend("Тайный вопрос")
        // The answer text contains "reasoning: off", which shows the stream reached the screen
        // before its end is awaited.
        await(hasText("reasoning: off", substring = true))
        awaitStreamEnd()
        // Incognito must leave no chat, message or outbox row on the device, and the server must
        // hold no chat. The server's map is read under its lock, like every other access in these
        // tests.
        assertEquals(listOf(0, 0, 0), listOf(rows("chats"), rows("messages"), rows("outbox")))
        assertTrue(synchronized(standIn.server.lock) { standIn.server.chats.isEmpty() })

        app.awaitDescription("Выйти из инкогнито").performClick()
        app.awaitText("Выберите модель и напишите сообщение.")
        // Leaving incognito must drop the in-memory conversation, so the sent text disappears from
        // the screen.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Тайный вопрос", substring = true)).fetchSemanticsNodes().isEmpty() }
        app.awaitDescription("Инкогнито").performClick()
        app.awaitText("Инкогнито-чат")
        app.awaitDescription("Меню").performClick()
        // The drawer's empty-list text shows that the incognito chat never reached the chat list.
        app.awaitText("Здесь появятся ваши чаты")
    }

    /** Incognito entered while the model list is (re)loading takes a model that is not auto once it arrives. */
    @Test
    fun incognitoEnteredBeforeTheModelsLoadSendsNoAutoModel() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        await(hasText("Auto"))
        val anna = standIn.server.accounts.single { it.email == "anna@branoza.test" }
        // Deleting the account's stored models empties the catalogue the UI shows, so the Auto
        // chip goes away and incognito is entered with no model list.
        runBlocking { UiChatCoordinator.open(ApplicationProvider.getApplicationContext()).dao.deleteModels(anna.id) }
        app.waitUntil(10_000) { app.onAllNodes(hasText("Auto")).fetchSemanticsNodes().isEmpty() }
        app.awaitDescription("Инкогнито").performClick()
        app.awaitText("Инкогнито-чат")
        // Coming back to the foreground syncs the models.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.awaitText("Stand-in Fast")
        app.onNodeWithContentDescription("Сообщение").performTextInput("Без auto")
        app.awaitDescription("Отправить").performClick()
        awaitStreamEnd()
        // Drains the server's recorded requests. single fails unless the incognito endpoint was
        // hit exactly once, and that body's model must be the first id that is not auto.
        val sent = generateSequence { standIn.server.takeRequest() }.single { it.path!!.endsWith("chat/incognito/completions") }
        assertEquals("stand-in-fast", JSONObject(sent.body.readUtf8()).getString("model"))
    }

    @Test
    fun anErrorEventInTheStreamShowsTheErrorBanner() {
        // The server's next stream carries an error event with this text.
        standIn.server.nextStreamError = "Модель не ответила"
        enterIncognitoAndSend("Вопрос с ошибкой")
        // The banner's hide button appears with the error, and tapping it must remove the banner.
        await(hasContentDescription("Скрыть"))
        app.onNodeWithContentDescription("Скрыть").performClick()
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Скрыть")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Wraps a delta as one SSE "message" event in the chat-completions shape
     * {choices:[{delta:…}]}, with the third SseEvent argument left null.
     */
    private fun chunk(delta: JSONObject) = SseEvent(
        "message",
        JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", delta))).toString(),
        null,
    )

    @Test
    fun reasoningContentIsPreferredOverReasoning() {
        val stream = IncognitoStreamAccumulator()
        // In the first chunk both reasoning fields are set and "A" wins over "B". The second chunk
        // has only reasoning "C" and a JSON null content, which must add nothing, so the totals
        // are "AC" and "x".
        stream.accept(chunk(JSONObject().put("reasoning_content", "A").put("reasoning", "B").put("content", "x")))
        stream.accept(chunk(JSONObject().put("reasoning", "C").put("content", JSONObject.NULL)))
        assertEquals("AC", stream.reasoning)
        assertEquals("x", stream.content)
    }

    @Test
    fun onlyDoneFinishesTheStreamAndNothingAfterItCounts() {
        val stream = IncognitoStreamAccumulator()
        stream.accept(chunk(JSONObject().put("content", "Ответ")))
        assertFalse(stream.done)
        // The [DONE] data ends the stream, and the chunk after it must not be appended to the
        // content.
        stream.accept(SseEvent("message", "[DONE]", null))
        stream.accept(chunk(JSONObject().put("content", " и ещё")))
        assertTrue(stream.done)
        assertEquals("Ответ", stream.content)
    }
}
