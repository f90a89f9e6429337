/*
 * Drives MainActivity under Robolectric through the chat drawer (listing, search, opening, new
 * chat, pin, rename, delete, sync) and checks each result on screen, in the server held by
 * standIn, and in the app's local database. Each test first seeds chats straight into the server's
 * map with serverChat, then logs in and opens the drawer. Reads of the server's state go through
 * its lock, and polls go through awaitState so the main looper keeps running between checks. A
 * second class tests the pure helpers chatSections and filterChats with fixed times and no UI.
 */
package ai.branoza.chat

import ai.branoza.chat.stubs.Chat
import ai.branoza.chat.stubs.Message
import ai.branoza.chat.stubs.Version
import ai.branoza.chat.stubs.newId
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.ui.UiChatCoordinator
import ai.branoza.chat.ui.chatSections
import ai.branoza.chat.ui.filterChats
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Screen tests of the chat list and its actions (J10–J17) on MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's height, so the drawer shows the whole list; the width stays at the default, since a
// wider screen keeps a dialog with a text field from getting idle under Robolectric.
@Config(qualifiers = "h800dp")
class ChatsTest {
    /**
     * Order 0 makes this the outer rule, so the server is up before the activity launches and is
     * still up while it closes.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * Every seeded chat belongs to this account, and login, localChats and serverChat all look it
     * up by this address.
     */
    private val email = "anna@branoza.test"

    /** A chat of anna's that only the server holds: one question and its answer, last changed at [updatedAt]. */
    private fun serverChat(title: String, updatedAt: Long = System.currentTimeMillis(), pinned: Boolean = false): Chat =
        synchronized(standIn.server.lock) {
            // first throws if the server has no account with this address, so seeding fails loudly
            // rather than creating an orphan chat.
            val me = standIn.server.accounts.first { it.email == email }
            Chat(newId(), me, title, updatedAt).also { chat ->
                chat.pinned = pinned
                // The question is stamped 2 ms and the answer 1 ms before updatedAt, so both come
                // before the chat's last change; for updatedAt = 1000 they get 998 and 999.
                chat.messages += Message(newId(), "user", updatedAt - 2, "Вопрос про $title", emptyList())
                chat.messages += Message(newId(), "assistant", updatedAt - 1, "", emptyList()).also {
                    it.versions += Version(it.id, "Ответ про $title", false, "stand-in-fast", null, null, updatedAt - 1)
                }
                // Written under the lock because the server may be reading this map from its own
                // threads while the test seeds it.
                standIn.server.chats[chat.id] = chat
            }
        }

    /**
     * Takes a snapshot of the titles under the lock, so later server writes cannot change a list
     * the test is already checking.
     */
    private fun serverTitles(): List<String> = synchronized(standIn.server.lock) { standIn.server.chats.values.map { it.title } }

    private fun logInAndOpenDrawer() {
        // The password must match the one the server holds for this account, or the login form
        // never leads to the workspace.
        app.logIn(email, "anna-stand-in-1")
        app.awaitDescription("Меню").performClick()
    }

    /**
     * Waits until no node at all carries this exact text, with the same 20 s limit as the other
     * waits.
     */
    private fun gone(text: String) = app.waitUntil(20_000) { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Waits for [condition] on the server's or the database's state while the app's main thread runs. */
    private fun awaitState(condition: () -> Boolean) = app.waitUntil(20_000) { app.waitForIdle(); condition() }

    /**
     * Uses the top edge in root coordinates, so nodes from different parts of the drawer can be
     * compared by vertical position.
     */
    private fun top(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().boundsInRoot.top

    /** Opens the menu of the drawer row titled [title]. */
    private fun openRowMenu(title: String) {
        // Waits for the row first, since the row's menu button is only matched through an ancestor
        // that carries the title.
        app.awaitText(title)
        // Several rows share this description, so the button is picked by having the titled row as
        // an ancestor.
        app.onNode(hasContentDescription("Действия с чатом") and hasAnyAncestor(hasText(title))).performClick()
    }

    /** Opens the top bar's menu (the rows' menus have the same description, under their row). */
    private fun openTopBarMenu() =
        app.onNode(hasContentDescription("Действия с чатом") and !hasAnyAncestor(hasClickLabel("Открыть чат"))).performClick()

    /**
     * Matches on the label of the node's OnClick action. Rows carry "Открыть чат", which sets
     * their menu buttons apart from the top bar's button.
     */
    private fun hasClickLabel(label: String) =
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /** Types [text] into the composer and sends it once the button takes it (models load after login). */
    private fun send(text: String) {
        app.onNodeWithContentDescription("Сообщение").performTextInput(text)
        // The send button stays disabled until the app takes the message, so clicking before this
        // wait could be a no-op.
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Отправить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Отправить").performClick()
    }

    /**
     * The only text field inside a dialog, i.e. the rename field; the drawer's search field is
     * excluded.
     */
    private fun dialogField() = app.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /**
     * Reads the first emission of the DAO's chat flow for the account's server-side id, which is a
     * one-off snapshot of the local database.
     */
    private fun localChats() = runBlocking {
        val coordinator = UiChatCoordinator.open(app.activity)
        coordinator.dao.observeChats(standIn.server.accountId(email)).first()
    }

    @Test
    fun theListShowsPinnedChatsFirstThenSectionsByDate() {
        // Noon of the previous local day, kept clear of midnight so the chat falls in the previous
        // day's section in any zone.
        val yesterday = LocalDate.now().minusDays(1).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        serverChat("Вчерашний план", yesterday)
        serverChat("Сегодняшний отчёт")
        // Pinned and a full day older than yesterday's chat, so it can only come first because it
        // is pinned, not because of its age.
        serverChat("Закреплённый рецепт", yesterday - 86_400_000L, pinned = true)
        logInAndOpenDrawer()

        val pinnedHeader = app.awaitText("ЗАКРЕПЛЁННЫЕ")
        val pinned = app.awaitText("Закреплённый рецепт")
        val today = app.awaitText("СЕГОДНЯ")
        val todayChat = app.awaitText("Сегодняшний отчёт")
        val yesterdayHeader = app.awaitText("ВЧЕРА")
        val yesterdayChat = app.awaitText("Вчерашний план")
        // The on-screen tops are sorted only if headers and chats appear in this order from top to
        // bottom.
        val tops = listOf(pinnedHeader, pinned, today, todayChat, yesterdayHeader, yesterdayChat).map(::top)
        assertEquals(tops.sorted(), tops)
    }

    @Test
    fun searchNarrowsTheListAndAnUnmatchedQueryOffersAReset() {
        serverChat("Отчёт за март")
        serverChat("Рецепт пирога")
        logInAndOpenDrawer()
        app.awaitText("Рецепт пирога")

        // Matching is case-insensitive, since the lowercase query still finds the capitalised
        // title.
        app.onNodeWithContentDescription("Поиск чатов").performTextInput("отчёт")
        gone("Рецепт пирога")
        app.awaitText("Отчёт за март")

        // Typed into the same field, so the query becomes "отчёт" followed by "zzz", which matches
        // no title.
        app.onNodeWithContentDescription("Поиск чатов").performTextInput("zzz")
        app.awaitText("Ничего не найдено")
        app.awaitText("Сбросить поиск").performClick()
        app.awaitText("Рецепт пирога")
        app.awaitText("Отчёт за март")
    }

    @Test
    fun anOpenedChatShowsItsMessagesAndIsReopenedOnTheNextStart() {
        serverChat("Прогулка")
        serverChat("Поездка")
        logInAndOpenDrawer()
        app.awaitText("Поездка").performClick()
        // The answer's text shows that the history was loaded from the server.
        app.awaitText("Ответ про Поездка")
        // Opening is no failure: the composer shows no error card.
        assertTrue(app.onAllNodes(hasContentDescription("Скрыть ошибку")).fetchSemanticsNodes().isEmpty())

        // Destroying the activity and launching a fresh one tests that the last opened chat is
        // restored from saved app state, not kept in memory.
        app.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        // use closes the new scenario at the end of the block, even if an assertion fails.
        ActivityScenario.launch(MainActivity::class.java).use {
            app.awaitText("Ответ про Поездка")
            // The other chat's answer must not show, so the reopened chat is the last opened one
            // and not just any chat.
            assertTrue(app.onAllNodes(hasText("Ответ про Прогулка")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun newChatLeavesTheOpenChatAndTheFirstSendCreatesItOnTheServer() {
        serverChat("Прогулка")
        logInAndOpenDrawer()
        app.awaitText("Прогулка").performClick()
        app.awaitText("Ответ про Прогулка")

        app.awaitDescription("Новый чат").performClick()
        app.awaitText("Чем могу помочь?")
        // The previous chat's answer must leave the screen, showing that the new chat starts
        // empty.
        gone("Ответ про Прогулка")
        send("Новая тема")
        // The chat reaches the server only with the first send; its title there is the text that
        // was sent.
        awaitState { "Новая тема" in serverTitles() }
        // Compared as a set because the order of the DAO's list is not what this test is about.
        assertEquals(setOf("Прогулка", "Новая тема"), localChats().map { it.title }.toSet())
        // The answer ends before the test does, so no send outlives it.
        app.awaitDescription("Отправить")
    }

    @Test
    fun pinningFromTheRowAndUnpinningFromTheTopBarReachTheServer() {
        val chat = serverChat("Рецепт пирога")
        serverChat("Отчёт за март")
        logInAndOpenDrawer()
        app.awaitText("Рецепт пирога")
        // No pinned section exists before pinning, so the header that shows later is caused by the
        // pin.
        assertTrue(app.onAllNodes(hasText("ЗАКРЕПЛЁННЫЕ")).fetchSemanticsNodes().isEmpty())

        openRowMenu("Рецепт пирога")
        app.awaitText("Закрепить").performClick()
        app.awaitText("ЗАКРЕПЛЁННЫЕ")
        assertTrue(top(app.awaitText("Рецепт пирога")) < top(app.awaitText("Отчёт за март")))
        // Read under the lock because the server thread writes the pinned flag of this same Chat
        // object.
        awaitState { synchronized(standIn.server.lock) { chat.pinned } }

        app.awaitText("Рецепт пирога").performClick()
        app.awaitText("Ответ про Рецепт пирога")
        openTopBarMenu()
        app.awaitText("Открепить чат").performClick()
        awaitState { synchronized(standIn.server.lock) { !chat.pinned } }
        // single also fails if the local database holds the title twice.
        assertFalse(localChats().single { it.title == "Рецепт пирога" }.pinned)
    }

    @Test
    fun renameChangesTheTitleHereAndOnTheServerAndABlankTitleIsRefused() {
        val chat = serverChat("Рецепт пирога")
        logInAndOpenDrawer()
        openRowMenu("Рецепт пирога")
        app.awaitText("Переименовать").performClick()
        app.awaitText("Переименовать чат")
        dialogField().performTextClearance()
        // A title made only of spaces must be refused: the error shows and the stored title is
        // unchanged.
        dialogField().performTextInput("   ")
        app.awaitText("Сохранить").performClick()
        app.awaitText("Не удалось переименовать чат.")
        assertEquals("Рецепт пирога", localChats().single().title)

        // Opens the drawer again before the second attempt at renaming.
        app.awaitDescription("Меню").performClick()
        openRowMenu("Рецепт пирога")
        app.awaitText("Переименовать").performClick()
        dialogField().performTextClearance()
        // Two inner spaces are typed, but the server is expected to receive a single one, so
        // whitespace runs are collapsed before saving.
        dialogField().performTextInput("Пирог с  вишней")
        app.awaitText("Сохранить").performClick()
        awaitState { synchronized(standIn.server.lock) { chat.title } == "Пирог с вишней" }
        app.awaitDescription("Меню").performClick()
        app.awaitText("Пирог с вишней")
        gone("Рецепт пирога")
    }

    @Test
    fun deleteRemovesTheChatOnlyHereAndIsRefusedWhileASendRuns() {
        serverChat("Рецепт пирога")
        serverChat("Отчёт за март")
        logInAndOpenDrawer()
        openRowMenu("Рецепт пирога")
        app.awaitText("Удалить").performClick()
        app.awaitText("Удалить чат?")
        // The row menu's item has the same text, so the click is limited to the button inside the
        // dialog.
        app.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        app.awaitDescription("Меню").performClick()
        app.awaitText("Отчёт за март")
        gone("Рецепт пирога")
        assertEquals(listOf("Отчёт за март"), localChats().map { it.title })
        // The server still holds the deleted chat, so deletion only affects the local copy.
        assertTrue("Рецепт пирога" in serverTitles())

        // A send still streaming keeps its chat.
        standIn.server.streamBytesPerTick = 1
        // One byte every 50 ms keeps the answer streaming long enough for the delete to be tried
        // while the send is still running.
        standIn.server.streamTickMillis = 50
        app.awaitText("Отчёт за март").performClick()
        app.awaitText("Ответ про Отчёт за март")
        send("Длинный ответ, пожалуйста")
        app.awaitDescription("Остановить")
        openTopBarMenu()
        app.awaitText("Удалить чат").performClick()
        app.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        // Matched as a substring, since the refusal message goes on past these words.
        app.awaitText("Чат ещё обрабатывается", substring = true)
        assertEquals(listOf("Отчёт за март"), localChats().map { it.title })
        // Stopped, so no send outlives the test.
        app.onNodeWithContentDescription("Остановить").performClick()
        app.awaitDescription("Отправить")
    }

    @Test
    fun syncFromTheDrawerTheTopBarAndOnResumeBringsInChatsOnlyTheServerHas() {
        serverChat("Рецепт пирога")
        logInAndOpenDrawer()
        app.awaitText("Рецепт пирога")

        serverChat("Отчёт за март")
        // Tapping the account's name opens the menu that holds the sync entry.
        app.awaitText("Анна Смирнова").performClick()
        app.awaitText("Синхронизировать").performClick()
        app.awaitDescription("Меню").performClick()
        app.awaitText("Отчёт за март")

        serverChat("Поездка")
        app.onNodeWithContentDescription("Закрыть").performClick()
        openTopBarMenu()
        app.awaitText("Обновить").performClick()
        // Polls the local database rather than the screen, because the drawer is closed at this
        // point.
        awaitState { "Поездка" in localChats().map { it.title } }

        serverChat("Прогулка")
        // Moving from RESUMED down to STARTED and back again runs onPause and onResume without
        // recreating the activity, which triggers the sync on resume.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.awaitDescription("Меню").performClick()
        app.awaitText("Поездка")
        app.awaitText("Прогулка")
    }
}

/** The rules the chat list rests on: sections by day (J10) and the title filter (J11). */
class ChatListRulesTest {
    /**
     * A fixed zone makes the day boundaries the same on every machine.
     */
    private val zone = ZoneId.of("Europe/Moscow")

    /**
     * Turns a local date and time in that zone into epoch milliseconds, matching how the helpers
     * receive updatedAt.
     */
    private fun at(dateTime: String) = LocalDateTime.parse(dateTime).atZone(zone).toInstant().toEpochMilli()

    private fun chat(title: String, updatedAt: Long) = ChatEntity("account", title, null, title, updatedAt)

    @Test
    fun sectionsGroupChatsByTheDayOfTheirLastChangeNewestFirst() {
        val chats = listOf(
            chat("Год назад", at("2023-03-12T12:00")),
            chat("Позавчера", at("2024-03-12T12:00")),
            chat("Вчера утром", at("2024-03-13T08:00")),
            chat("Вчера вечером", at("2024-03-13T23:50")),
            chat("Ночью", at("2024-03-14T00:10")),
        )
        // With now at half past midnight, the chat from 20 minutes earlier is today and the
        // previous day's chats are listed newest first. The day before that shows day and month
        // only, and the chat from a year earlier also shows its year.
        assertEquals(
            listOf(
                "Сегодня" to listOf("Ночью"),
                "Вчера" to listOf("Вчера вечером", "Вчера утром"),
                "12 марта" to listOf("Позавчера"),
                "12 марта 2023" to listOf("Год назад"),
            ),
            chatSections(chats, at("2024-03-14T00:30"), zone).map { section -> section.title to section.chats.map { it.title } },
        )
    }

    @Test
    fun theFilterMatchesTitlesIgnoringCaseAndSurroundingSpaces() {
        val chats = listOf(chat("Домашняя работа", 1), chat("Рецепт", 2), chat("РАБОТА над ошибками", 3))
        // The query is trimmed and compared without regard to case, so "  работа " finds both
        // titles that contain the word, in their original order.
        assertEquals(listOf("Домашняя работа", "РАБОТА над ошибками"), filterChats(chats, "  работа ").map { it.title })
        // A blank query returns the list unchanged.
        assertEquals(chats, filterChats(chats, "   "))
        // An unmatched query yields an empty list, which the screen shows as "Ничего не найдено".
        assertTrue(filterChats(chats, "пирог").isEmpty())
    }
}
