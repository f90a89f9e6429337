/*
 * Drives a conversation on MainActivity under Robolectric: sending, streaming, history paging,
 * stopping, resending, regenerating, branching, rendering and the per-message actions. Each test
 * logs in, acts through the UI, then checks the screen or the server held by standIn. Seeded chats
 * and server reads go through the server's lock. Knobs on the server (stream pace, unavailable
 * models, held results, cut streams) set up each case before the send. The helpers wait up to 60
 * s: await returns the count-th match, and waitFor runs the main looper between checks of state
 * outside the UI.
 */
package ai.branoza.chat

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.speech.tts.TextToSpeech
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.font.FontWeight
import ai.branoza.chat.stubs.Chat
import ai.branoza.chat.stubs.Message
import ai.branoza.chat.stubs.Version
import ai.branoza.chat.ui.math.MathFormula
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** Screen tests of a conversation on MainActivity against the stand-in server (issue 10). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConversationTest {
    /**
     * Order 0 makes the server the outer rule, so it exists before the activity launches.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits until at least count nodes match and returns the count-th, counting from one; await(m,
     * 2) returns index 1.
     */
    private fun await(matcher: SemanticsMatcher, count: Int = 1): SemanticsNodeInteraction {
        app.waitUntil(60_000) { app.onAllNodes(matcher).fetchSemanticsNodes().size >= count }
        return app.onAllNodes(matcher)[count - 1]
    }

    private fun gone(matcher: SemanticsMatcher) =
        app.waitUntil(60_000) { app.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /** Waits for state outside the composition, letting the main looper run meanwhile. */
    private fun waitFor(condition: () -> Boolean) = app.waitUntil(60_000) {
        app.waitForIdle()
        condition()
    }

    /**
     * A node counts as enabled when its semantics carry no Disabled property.
     */
    private val enabled = SemanticsMatcher("enabled") { SemanticsProperties.Disabled !in it.config }

    /** Logs in as the free account and waits for the composer. */
    private fun openWorkspace() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        // The composer's field showing means that login finished and the workspace is ready.
        await(hasContentDescription("Сообщение"))
    }

    /** Types [text] into the composer and sends it once a model is chosen. */
    private fun send(text: String) {
        // Typing waits for the field, and clicking waits for the button to be enabled, since it
        // stays disabled until a model is chosen.
        await(hasContentDescription("Сообщение")).performTextInput(text)
        await(hasContentDescription("Отправить") and enabled).performClick()
    }

    /** Sends [text] and waits for the [n]th finished answer (its rating buttons show). */
    private fun sendAndAwaitAnswer(text: String, n: Int = 1) {
        send(text)
        // Each finished answer adds a rating button, so the n-th "Нравится" marks the n-th answer
        // as done.
        await(hasContentDescription("Нравится"), n)
    }

    /** The stand-in's messages of the account's chats, oldest chat first. */
    private fun serverChats() = synchronized(standIn.server.lock) {
        // Pairs each message with its role, so tests can compare roles alone and still reach the
        // message.
        standIn.server.chats.values.map { chat -> chat.messages.map { it.role to it } }
    }

    /**
     * Flattens every chat's messages into one list and drops the roles.
     */
    private fun serverMessages() = serverChats().flatten().map { it.second }

    /**
     * A chat written on another device: [pairs] questions with their answers, on the stand-in
     * only. Returns the chat's id.
     */
    private fun chatFromElsewhere(pairs: Int, idInCapitals: Boolean = false): String = synchronized(standIn.server.lock) {
        val me = standIn.server.accounts.single { it.email == "anna@branoza.test" }
        // Starts an hour in the past, so the seeded history is older than anything sent during the
        // test.
        val start = System.currentTimeMillis() - 3_600_000
        val id = UUID.randomUUID().toString()
        // With idInCapitals the chat's own id is upper-cased, while the map key below stays the
        // lower-case form that UUID.toString produces.
        val chat = Chat(if (idInCapitals) id.uppercase() else id, me, "С другого устройства", start)
        for (i in 1..pairs) {
            // Pair i has its question at start + 2i and its answer one ms later, so times rise
            // strictly; for i = 3 they are start + 6 and start + 7.
            val at = start + 2L * i
            chat.messages += Message(UUID.randomUUID().toString(), "user", at, "Вопрос $i", emptyList())
            chat.messages += Message(UUID.randomUUID().toString(), "assistant", at + 1, "", emptyList()).also {
                it.versions += Version(it.id, "Ответ $i", false, "stand-in-fast", null, null, at + 1)
            }
        }
        // The chat's last change equals the last answer's time, start + 2·pairs + 1.
        chat.updatedAt = start + 2L * pairs + 1
        standIn.server.chats[id] = chat
        chat.id
    }

    /** The transcript: the list laid out from the bottom. */
    private val newestAtTheBottom = SemanticsMatcher("reverse scrolling") {
        // The transcript is the list that scrolls in reverse, which sets it apart from the other
        // scrollable nodes.
        it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)?.reverseScrolling == true
    }

    private fun openChatFromDrawer(title: String) {
        await(hasContentDescription("Меню")).performClick()
        await(hasText(title)).performClick()
    }

    /**
     * Matches a node whose text has a span over exactly "мир" with a weight of at least SemiBold;
     * a span without a weight counts as Normal.
     */
    private val bold = SemanticsMatcher("has bold text") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text ->
            text.spanStyles.any { (it.item.fontWeight ?: FontWeight.Normal) >= FontWeight.SemiBold && text.text.substring(it.start, it.end) == "мир" }
        }
    }

    @Test
    fun aTextInANewChatShowsTheUserMessageThenTheStreamedAnswerAsMarkdown() {
        openWorkspace()
        send("Привет, **мир**")
        // The user's bubble, and the chat's title in the drawer.
        await(hasText("Привет, **мир**"), 2)
        // The answer restates the message rendered: "мир" in bold, without the asterisks.
        await(hasText("Привет, мир", substring = true) and bold)
        // The answer's label names the model and shows that reasoning is off.
        await(hasText("Stand-in Fast", substring = true) and hasText("reasoning: off", substring = true))
        await(hasContentDescription("Нравится"))
        // single fails unless the send created exactly one chat, holding one question and its
        // answer.
        assertEquals(listOf("user", "assistant"), serverChats().single().map { it.first })
    }

    @Test
    fun aChatFromAnotherDeviceLoadsItsHistoryAndThenTakesASend() {
        val chatId = chatFromElsewhere(3)
        openWorkspace()
        openChatFromDrawer("С другого устройства")
        await(hasText("Ответ 3"))
        await(hasText("Вопрос 3"))
        send("Продолжим")
        // The bubble and the answer's last paragraph.
        await(hasText("Продолжим"), 2)
        // Three seeded pairs are six messages; the new question and its answer make eight.
        waitFor { serverChats().single().size == 8 }
        // The send went into the existing chat: the server still has only one chat, under the
        // seeded id.
        assertEquals(chatId, synchronized(standIn.server.lock) { standIn.server.chats.keys.single() })
    }

    @Test
    fun aChatListedWithItsIdInCapitalsCompletesItsHistoryAndTakesASend() {
        chatFromElsewhere(1, idInCapitals = true)
        openWorkspace()
        openChatFromDrawer("С другого устройства")
        await(hasText("Ответ 1"))
        send("Продолжим")
        await(hasText("Продолжим"), 2)
    }

    @Test
    fun aHistoryWithAnUnreadableTimeIsReportedAsTheServerUnavailable() {
        chatFromElsewhere(1)
        // Gives the history a creation time in a form the app does not parse, which must surface
        // as the server being unavailable.
        standIn.server.historyCreatedAt = "2026-12-17 10:00:00"
        openWorkspace()
        openChatFromDrawer("С другого устройства")
        await(hasText("Сервер недоступен; история не загружена."))
    }

    @Test
    fun aFormulaWhoseNewTextFailsToRenderShowsThatTextNotTheOldImage() {
        val tex = mutableStateOf("x^2")
        // Replaces the activity's content with only a formula that reads the mutable state, so
        // changing tex recomposes it.
        app.runOnUiThread { app.activity.setContent { MathFormula(tex.value, display = true) } }
        // A rendered formula exposes its TeX as the content description.
        await(hasContentDescription("x^2"))
        // Far wider than the largest bitmap the renderer makes.
        tex.value = "x".repeat(2000)
        // When rendering fails, the raw TeX is shown as text instead.
        await(hasText(tex.value))
        assertTrue(app.onAllNodes(hasContentDescription("x^2")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun olderMessagesShowOnRequest() {
        // 55 pairs make 110 messages, more than one page.
        chatFromElsewhere(55)
        openWorkspace()
        openChatFromDrawer("С другого устройства")
        await(hasText("Ответ 55"))
        // The last page shows first; the hint stays until the whole history is in.
        gone(hasText("Загружаем историю чата…"))
        // The transcript holds the last 100 of 110 messages until older ones are asked for.
        val transcript = app.onNode(newestAtTheBottom)
        // The button sits at the oldest end of the reversed list, so it has to be scrolled into
        // view before it can be clicked.
        transcript.performScrollToNode(hasText("Показать предыдущие сообщения"))
        await(hasText("Показать предыдущие сообщения")).performClick()
        transcript.performScrollToNode(hasText("Вопрос 1"))
        await(hasText("Вопрос 1"))
    }

    @Test
    fun theLiveModelStatusShowsWhileTheAnswerIsGenerated() {
        openWorkspace()
        // Auto tries the fast model first; the stand-in reports it down and moves on.
        standIn.server.unavailableModels = setOf("stand-in-fast")
        // Eight bytes per tick slows the stream enough for the "Пробую…" status to be seen.
        standIn.server.streamBytesPerTick = 8
        send("Кто ответит?")
        await(hasText("Пробую Stand-in Think…"))
        await(hasText("Stand-in Think · reasoning", substring = true))
        await(hasContentDescription("Нравится"))
        // The trying status is cleared once the answer has finished.
        gone(hasText("Пробую Stand-in Think…"))
    }

    @Test
    fun theSendRoundsTimingsShowUnderTheSentMessage() {
        openWorkspace()
        sendAndAwaitAnswer("Сколько это заняло?")
        // The timings line under the sent message holds the commit time, the total time and the
        // result.
        await(hasText("Коммит: ", substring = true) and hasText("Итого: ", substring = true) and hasText(" мс · succeeded", substring = true))
    }

    @Test
    fun anEmptyComposerCannotSend() {
        openWorkspace()
        // Waiting for "Auto" makes sure models have loaded, so the disabled button reflects the
        // empty text rather than a missing model.
        await(hasText("Auto"))
        app.onAllNodes(hasContentDescription("Отправить"))[0].assertIsNotEnabled()
        await(hasContentDescription("Сообщение")).performTextInput("   ")
        app.onAllNodes(hasContentDescription("Отправить"))[0].assertIsNotEnabled()
        // Nothing reached the server.
        assertTrue(serverChats().isEmpty())
    }

    /** Sends a long text at a slow stream pace and stops the answer once its first text shows. */
    private fun sendAndStopMidway(prompt: String) {
        // Four bytes per tick keeps the answer streaming long enough to stop it partway.
        standIn.server.streamBytesPerTick = 4
        send(prompt)
        await(hasText("Stand-in Fast", substring = true) and hasText("reasoning", substring = true))
        await(hasContentDescription("Остановить")).performClick()
        await(hasText("Остановлено"))
        // Restores a fast pace for any later send in the same test.
        standIn.server.streamBytesPerTick = 256
    }

    /**
     * Forty words with "КОНЕЦ" last, so the end word can only arrive at the very end of an answer
     * that restates the prompt.
     */
    private val longPrompt = (1..40).joinToString(" ") { "слово$it" } + " КОНЕЦ"

    @Test
    fun aLongAnswerStoppedMidwayEndsAsStopped() {
        openWorkspace()
        sendAndStopMidway(longPrompt)
        // The answer keeps what arrived before the stop, not the whole text.
        assertTrue(app.onAllNodes(hasText("КОНЕЦ", substring = true)).fetchSemanticsNodes().size == 1)
        await(hasContentDescription("Отправить снова"))
    }

    @Test
    fun resendingAStoppedMessageSendsItAgain() {
        openWorkspace()
        sendAndStopMidway(longPrompt)
        await(hasContentDescription("Отправить снова")).performClick()
        await(hasText("Отправить снова?"))
        await(hasText("Отправить снова")).performClick()
        await(hasContentDescription("Нравится"))
        // The server got the prompt twice, as two separate user messages.
        val users = serverMessages().filter { it.role == "user" }
        assertEquals(listOf(longPrompt, longPrompt), users.map { it.content })
    }

    @Test
    fun anUnknownSendOffersResendWithAWarning() {
        openWorkspace()
        // Held results together with a stream cut after two deltas leave the app unable to confirm
        // the send, which leads to the checking state.
        standIn.server.holdRequestResults = true
        standIn.server.cutNextStreamAfterDeltas = 2
        send("Дошло ли?")
        await(hasText("Проверяем результат на сервере…"))
        await(hasContentDescription("Отправить снова")).performClick()
        await(hasText("Сервер не подтвердил прошлую отправку", substring = true))
    }

    @Test
    fun regenerateReplacesTheAnswerWithTheServersNewVersion() {
        openWorkspace()
        sendAndAwaitAnswer("Ответь ещё раз")
        // The picker's list is lazy: the search brings the model into view.
        await(hasContentDescription("Выбрать модель")).performClick()
        await(hasContentDescription("Поиск моделей")).performTextInput("Think")
        await(hasText("Stand-in Think")).performClick()
        await(hasContentDescription("Перегенерировать")).performClick()
        await(hasText("Stand-in Think · reasoning", substring = true))
        gone(hasText("Stand-in Fast · reasoning", substring = true))
        val answer = serverMessages().single { it.role == "assistant" }
        // The same assistant message now has two versions, in the order they were made.
        assertEquals(listOf("stand-in-fast", "stand-in-think"), answer.versions.map { it.model })
    }

    @Test
    fun editingAMessageOpensABranchChatWithTheEditedText() {
        openWorkspace()
        sendAndAwaitAnswer("Первый вопрос")
        sendAndAwaitAnswer("Второй вопрос", 2)
        await(hasContentDescription("Изменить")).performClick()
        // The edit field is the editable node that holds the original text, not the bubble showing
        // that text.
        await(hasSetTextAction() and hasText("Второй вопрос")).performTextReplacement("Второй вопрос, иначе")
        await(hasText("Создать ветку")).performClick()
        // The branch holds the history up to the answer before the edited message.
        await(hasContentDescription("Сообщение") and hasText("Второй вопрос, иначе"))
        gone(hasText("Второй вопрос"))
        await(hasContentDescription("Нравится"))
        // Branching adds a second chat on the server.
        assertEquals(2, serverChats().size)
        // The branch holds one question and its answer.
        assertEquals(listOf("user", "assistant"), serverChats()[1].map { it.first })
    }

    @Test
    fun aDiagramBuiltFromTheAnswerDrawsItsLinesAndLabels() {
        openWorkspace()
        sendAndAwaitAnswer("Чертёж:\n```diagram\nмаяк корабль порт\n```")
        await(hasText("Построить чертёж")).performClick()
        // The button gives way to a progress indicator while the diagram is built.
        gone(hasText("Построить чертёж"))
        // Waits until no progress indicator is left, meaning the diagram is built.
        gone(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // The slot lies between the answer's text above it and its action row.
        val above = app.onAllNodes(hasText("Чертёж:"), useUnmergedTree = true)[0].fetchSemanticsNode().boundsInWindow
        val below = await(hasContentDescription("Нравится")).fetchSemanticsNode().boundsInWindow
        val view = app.activity.window.decorView
        // Draws the whole window into a bitmap on the UI thread and samples the pixels there.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        // Gathers every pixel in the rows between the answer's text and its rating row, where the
        // diagram's slot lies.
        val band = (above.bottom.toInt() until below.top.toInt()).flatMap { y -> (0 until bitmap.width).map { x -> bitmap.getPixel(x, y) } }
        // The most frequent colour in the band is taken as the background.
        val background = band.groupingBy { it }.eachCount().maxBy { it.value }.key
        // More than 500 pixels that differ from the background show that something was drawn in
        // the slot.
        assertTrue("the slot is blank", band.count { it != background } > 500)
    }

    @Test
    fun likeAndDislikeReachTheServer() {
        openWorkspace()
        sendAndAwaitAnswer("Оцени меня")
        // The rating is read under the lock, since server threads write it.
        fun rating() = serverMessages().single { it.role == "assistant" }.let { synchronized(standIn.server.lock) { it.rating } }
        await(hasContentDescription("Нравится")).performClick()
        waitFor { rating() == "like" }
        await(hasContentDescription("Не нравится")).performClick()
        waitFor { rating() == "dislike" }
    }

    @Test
    fun findInChatMovesBetweenMatches() {
        openWorkspace()
        sendAndAwaitAnswer("Кот и собака")
        sendAndAwaitAnswer("Только кот", 2)
        // The top bar's chat menu holds the find-in-chat entry.
        await(hasContentDescription("Действия с чатом")).performClick()
        await(hasText("Поиск по чату")).performClick()
        await(hasContentDescription("Текст поиска")).performTextInput("кот")
        // Both messages and both answers hold the word.
        await(hasText("1 из 4"))
        await(hasContentDescription("Следующее совпадение")).performClick()
        await(hasText("2 из 4"))
        await(hasContentDescription("Предыдущее совпадение")).performClick()
        await(hasText("1 из 4"))
        await(hasContentDescription("Предыдущее совпадение")).performClick()
        // Going back from the first match wraps around to the last one.
        await(hasText("4 из 4"))
    }

    @Test
    fun copyPutsTheCodeBlockOnTheClipboard() {
        openWorkspace()
        sendAndAwaitAnswer("```kotlin\nval x = 1\n```")
        await(hasText("Копировать")).performClick()
        await(hasText("Скопировано"))
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        // Only the code inside the block is copied, without the fence lines or the language tag.
        assertEquals("val x = 1", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareStartsASendIntentWithTheText() {
        openWorkspace()
        sendAndAwaitAnswer("Поделись этим")
        await(hasContentDescription("Поделиться")).performClick()
        app.waitForIdle()
        // Robolectric records started intents; the app wraps the send intent in a chooser.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Поделись этим"))
    }

    @Test
    fun speakReadsTheMessageAloud() {
        openWorkspace()
        sendAndAwaitAnswer("Прочитай вслух")
        await(hasContentDescription("Озвучить")).performClick()
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not call its init listener by itself, so the test calls it with
        // SUCCESS on the UI thread to let the app speak.
        app.runOnUiThread { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        // Spoken chunks are joined, since the text may be spoken in several parts.
        waitFor { tts.spokenTextList.joinToString("").contains("Прочитай вслух") }
    }
}
