/*
 * Checks, through MainActivity's composer, the model chip, the picker sheet with its search and
 * locked rows, and the reasoning-level chip, all against the catalogue of the server in standIn.
 * Each test logs in and waits for the chip to read Auto, then acts through semantic matchers. It
 * checks either what is drawn or what the server received, by draining the server's recorded
 * requests into JSON bodies. Persistence is checked by reading account preferences from the DAO
 * behind UiChatCoordinator and by relaunching the activity after standIn forgets the process. The
 * rules section writes such state directly, to test the fallbacks.
 */
package ai.branoza.chat

import ai.branoza.chat.data.db.AccountPreferencesEntity
import ai.branoza.chat.stubs.Model
import ai.branoza.chat.ui.UiChatCoordinator
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.centerLeft
import androidx.compose.ui.test.centerRight
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Screen tests of the model picker, the model catalogue and the reasoning level against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ModelsTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    private val modelChip = hasContentDescription("Выбрать модель")
    /**
     * Tells the picker's scrollable list apart from any other scrollable: the list must have an
     * ancestor that also holds the model search field.
     */
    private val pickerList = hasScrollToNodeAction() and hasAnyAncestor(hasAnyDescendant(hasContentDescription("Поиск моделей")))
    /**
     * Matching on the SetProgress action as well as the description keeps out the chip that
     * carries the same description.
     */
    private val slider = hasContentDescription("Уровень рассуждений") and SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    private fun logInAsAnna() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        awaitChip("Auto")
    }

    /** Waits until the composer's model chip names this model. */
    private fun awaitChip(name: String) =
        app.waitUntil(20_000) { app.onAllNodes(modelChip and hasText(name)).fetchSemanticsNodes().isNotEmpty() }

    /** What the model chip draws of its name: its first line up to any ellipsis. */
    private fun drawnChipName(): String {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the given list with the chip text's layouts, and single()
        // requires exactly one of them.
        app.onNode(modelChip).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val layout = layouts.single()
        return layout.layoutInput.text.text.substring(0, layout.getLineEnd(0, visibleEnd = true))
    }

    /** A model's row in the open picker, scrolled into view. */
    private fun row(model: String): SemanticsNodeInteraction {
        app.waitUntil(20_000) { app.onAllNodes(pickerList).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the list until the row is in view, and then matches the text only inside the
        // list. This keeps the chip, which may show the same name, from matching.
        app.onNode(pickerList).performScrollToNode(hasText(model))
        return app.onNode(hasText(model) and hasAnyAncestor(pickerList))
    }

    private fun choose(model: String) {
        app.onNode(modelChip).performClick()
        row(model).performClick()
        // The chip naming the model confirms that the picker closed and the choice took effect.
        awaitChip(model)
    }

    /** Opens the reasoning chip's slider and taps its first or last level; the chip then shows it. */
    private fun chooseLevel(last: Boolean, shortLabel: String) {
        app.onNode(hasContentDescription("Уровень рассуждений")).performClick()
        app.waitUntil(20_000) { app.onAllNodes(slider).fetchSemanticsNodes().isNotEmpty() }
        // Tapping the slider's left or right edge sets its lowest or highest level without a drag.
        app.onNode(slider).performTouchInput { click(if (last) centerRight else centerLeft) }
        app.awaitText(shortLabel)
    }

    /**
     * Looked up from the server's accounts by email on each use.
     */
    private val annaId get() = standIn.server.accounts.first { it.email == "anna@branoza.test" }.id

    private fun dao() = runBlocking { UiChatCoordinator.open(app.activity).dao }

    /** Ends the app process and starts MainActivity again, as after the system killed it. */
    private fun restarted(then: () -> Unit) {
        // The order is fixed: close the running activity, let standIn drop its per-process state,
        // then launch again. use {} closes the new scenario after the body has run.
        app.activityRule.scenario.close()
        standIn.forgetProcess()
        ActivityScenario.launch(MainActivity::class.java).use { then() }
    }

    private fun send(text: String) {
        app.onNodeWithContentDescription("Сообщение").performTextInput(text)
        app.onNodeWithContentDescription("Отправить").performClick()
    }

    /** The bodies of the chat sends the stand-in received, oldest first. */
    private fun sentBodies(): List<JSONObject> =
        generateSequence { standIn.server.takeRequest() }
            .filter { it.method == "POST" && it.path.orEmpty().endsWith("/chat/completions") }
            .map { JSONObject(it.body.readUtf8()) }
            .toList()

    @Test
    fun thePickerListsTheStandInsModelsWithTheLockedOnesDisabled() {
        logInAsAnna()
        app.onNode(modelChip).performClick()
        row("Auto").assertHasClickAction()
        row("Stand-in Fast").assertHasClickAction()
        row("Stand-in Think").assertHasClickAction()
        // Anna's free tier is below the "plus" and "pro" these two require.
        row("Stand-in Vision").assertHasNoClickAction()
        // The locked row's tier badge shows in the list.
        app.awaitText("PLUS")
        // Tapping a locked row anyway must change nothing: the picker stays open, the row can
        // still be found, and the chip still reads Auto.
        row("Stand-in Max").assertHasNoClickAction().performClick()
        app.awaitText("PRO")
        app.waitForIdle()
        row("Stand-in Max")
        app.onNode(modelChip).assert(hasText("Auto"))
        assertEquals("Auto", drawnChipName())
    }

    @Test
    @Config(qualifiers = "w400dp")
    fun aChosenModelShowsOnTheChipAndTheNextSendCarriesIt() {
        logInAsAnna()
        choose("Stand-in Think")
        app.awaitDescription("Уровень рассуждений")
        assertTrue(drawnChipName().startsWith("Stand-in"))
        send("Какая модель?")
        // The answer text names the model and the level, which shows which model answered.
        app.awaitText("Stand-in Think · reasoning: off", substring = true)
        // single() also proves that exactly one chat send went out.
        assertEquals("stand-in-think", sentBodies().single().getString("model"))
    }

    @Test
    fun theChosenModelAndLevelSurviveARestart() {
        logInAsAnna()
        choose("Stand-in Think")
        chooseLevel(last = false, "Низк.")
        // The restart must wait until the DAO holds both the model id and "low". The chip alone
        // would not show that they were stored.
        app.waitUntil(20_000) {
            val kept = runBlocking { dao().getPreferences(annaId) }
            kept?.selectedModelId == "stand-in-think" && kept.reasoningLevel == "low"
        }
        restarted {
            awaitChip("Stand-in Think")
            app.awaitText("Низк.")
        }
    }

    @Test
    fun aSearchWithNoMatchShowsTheEmptyStateAndItsReset() {
        logInAsAnna()
        app.onNode(modelChip).performClick()
        app.awaitDescription("Поиск моделей").performTextInput("нет такой")
        app.awaitText("Ничего не найдено")
        app.awaitText("Сбросить поиск").performClick()
        app.awaitText("Stand-in Fast")
    }

    @Test
    fun theChosenReasoningLevelReachesTheSend() {
        logInAsAnna()
        // While Auto is chosen, no reasoning-level chip exists at all.
        assertFalse(app.onAllNodes(hasContentDescription("Уровень рассуждений")).fetchSemanticsNodes().isNotEmpty())
        choose("Stand-in Think")
        chooseLevel(last = true, "Выс.")
        app.onNode(hasContentDescription("Уровень рассуждений") and hasText("Выс.")).performClick()
        send("Подумай")
        app.awaitText("Stand-in Think · reasoning: high", substring = true)
        // The chosen level goes out as reasoning_level in the send body.
        assertEquals("high", sentBodies().single().getString("reasoning_level"))
    }

    @Test
    fun anEmptiedCatalogueShowsTheRetryWhichLoadsTheList() {
        logInAsAnna()
        send("Привет")
        app.awaitText("Stand-in Fast · reasoning: off", substring = true)
        // Copies and clears the server's catalogue under its lock, so the next refresh gets no
        // models. The copy is put back before the retry.
        val catalogue = synchronized(standIn.server.lock) { standIn.server.models.toList().also { standIn.server.models.clear() } }
        app.awaitDescription("Действия с чатом").performClick()
        // A manual refresh from the chat's actions menu now loads an empty catalogue, which brings
        // up the not-loaded message with its retry.
        app.awaitText("Обновить").performClick()
        app.awaitText("Список моделей не загружен.")
        synchronized(standIn.server.lock) { standIn.server.models += catalogue }
        app.awaitText("Повторить").performClick()
        // Retry must both bring the chip back to Auto and remove the message.
        awaitChip("Auto")
        app.waitUntil(20_000) { app.onAllNodes(hasText("Список моделей не загружен.")).fetchSemanticsNodes().isEmpty() }
    }

    // ---- rules the jobs rest on ----

    @Test
    fun aKeptChoiceOfALockedModelFallsBackToAnAvailableOne() {
        logInAsAnna()
        // As when the account's plan went down after it had chosen a "pro" model.
        runBlocking { dao().putPreferences(AccountPreferencesEntity(annaId, selectedModelId = "stand-in-max")) }
        restarted {
            awaitChip("Auto")
            // Waiting for idle means the chip is checked after loading settles, not only at the
            // first moment it reads Auto.
            app.waitForIdle()
            app.onNode(modelChip).assert(hasText("Auto"))
        }
    }

    @Test
    fun companiesThatDifferOnlyInCaseShareOneSection() {
        // A second company string that differs from the existing models' company only in case.
        val source = JSONObject().put("id", "stand-in-fast-mini").put("display_name", "Stand-in Fast Mini")
            .put("model_type", "chat").put("display_rank", 5).put("company", "branoza")
        synchronized(standIn.server.lock) { standIn.server.models += Model("stand-in-fast-mini", "Stand-in Fast Mini", source, emptyList(), null) }
        logInAsAnna()
        app.onNode(modelChip).performClick()
        // Only the two "Fast" models stay, so the whole list shows at once.
        app.awaitDescription("Поиск моделей").performTextInput("Fast")
        row("Stand-in Fast Mini").assertHasClickAction()
        row("Stand-in Fast").assertHasClickAction()
        // Both Fast models must sit under exactly one upper-case section header.
        assertEquals(1, app.onAllNodes(hasText("BRANOZA")).fetchSemanticsNodes().size)
    }

    @Test
    fun aLevelTheChosenModelDoesNotOfferIsLeftOutOfTheSend() {
        logInAsAnna()
        choose("Stand-in Think")
        chooseLevel(last = true, "Выс.")
        app.onNode(hasContentDescription("Уровень рассуждений") and hasText("Выс.")).performClick()
        choose("Stand-in Fast")
        // Switching to a model that offers no levels hides the chip.
        assertFalse(app.onAllNodes(hasContentDescription("Уровень рассуждений")).fetchSemanticsNodes().isNotEmpty())
        send("Без рассуждений")
        app.awaitText("Stand-in Fast · reasoning: off", substring = true)
        // The earlier high level must not reach the send: the body has no reasoning_level key at
        // all.
        assertFalse(sentBodies().single().has("reasoning_level"))
    }
}
