/*
 * Runs MainActivity under Robolectric with native graphics and drives it through semantics nodes
 * found by text or content description, logging in first with the app rule's helpers. StandInRule
 * is applied outside the compose rule, so its server exists before the activity starts, and each
 * server read takes server.lock. After a UI action, a test either waits until the server state
 * shows the request took effect or checks the view intent the activity started. The last two tests
 * call BranozaLinks and inboxGroups directly, with no screen involved.
 */
package ai.branoza.chat

import ai.branoza.chat.data.api.BranozaLinks
import ai.branoza.chat.data.api.Notification
import ai.branoza.chat.stubs.Notice
import ai.branoza.chat.stubs.newId
import ai.branoza.chat.ui.inboxGroups
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Screen tests of the account jobs on MainActivity against the stand-in server: the profile, the
 * plan limits, the usage mode, the web pages and the notifications inbox; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest {
    /**
     * Order 0 makes this the outer rule. Its setup runs before the compose rule launches the
     * activity, and its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    /**
     * The tests compare BranozaLinks results for this base with the URLs the screens open, so this
     * value has to match the address the app is configured with.
     */
    private val base = "https://chat.service.example/api/v1/".toHttpUrl()
    private val server get() = standIn.server
    private fun account(email: String) = server.accounts.single { it.email == email }
    /**
     * single throws on zero or several matches, so each title must be unique among one account's
     * notices.
     */
    private fun notice(email: String, title: String) =
        synchronized(server.lock) { server.notices.single { it.account.email == email && it.source.getString("title") == title } }

    /**
     * Opens the drawer through the "Меню" button after logging in, which is the starting point of
     * every drawer test here.
     */
    private fun logInAnna() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Меню").performClick()
    }

    /**
     * Each condition is evaluated under server.lock, so it may read the server's lists directly.
     * If the condition is still false after 20 seconds, the test fails.
     */
    private fun waitFor(condition: () -> Boolean) = app.waitUntil(20_000) { synchronized(server.lock) { condition() } }

    /** The URL of the next view intent the activity started, waiting for it. */
    private fun nextViewedUrl(): String {
        // The predicate stores the intent as a side effect. nextStartedActivity removes each
        // intent it returns, so consecutive calls match consecutive clicks.
        var intent: Intent? = null
        app.waitUntil(20_000) { shadowOf(app.activity).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        return intent!!.dataString!!
    }

    @Test
    fun theDrawerShowsTheProfileAndThePlanCardFollowsASend() {
        logInAnna()
        app.awaitText("Анна Смирнова")
        app.awaitText("@anna")
        app.awaitText("FREE")
        app.awaitDescription("Лимиты использования. 5 часов: Осталось 100%. Неделя: Осталось 100%. Открыть лимиты использования")
        app.onNodeWithContentDescription("Закрыть").performClick()

        // A send of this account (here from another device) counts on the server; the limits are
        // read again when the app comes back to the foreground.
        synchronized(server.lock) { assertNull(server.countSend(account("anna@branoza.test"))) }
        // Going back to STARTED and then to RESUMED pauses and resumes the activity. That is the
        // foreground return which makes the limits load again. After the one counted send, both
        // percentages are expected to fall, to 90% and 98%.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.awaitDescription("Меню").performClick()
        app.awaitDescription("Лимиты использования. 5 часов: Осталось 90%. Неделя: Осталось 98%. Открыть лимиты использования")
            .performClick()
        app.awaitDescription("plan-limits-dialog-title")
        app.awaitText("Осталось 90%")
    }

    @Test
    fun anExhaustedWindowShowsWhenSendingIsAvailableAgain() {
        val anna = account("anna@branoza.test")
        // Ten counted sends use up the first window. Each countSend is expected to return null.
        // The time the window reopens is then read from the server's limits.
        val availableAt = synchronized(server.lock) {
            repeat(10) { assertNull(server.countSend(anna)) }
            server.limits(anna).getJSONArray("windows").getJSONObject(0).getString("available_at")
        }
        val at = Instant.parse(availableAt).atZone(ZoneId.systemDefault())
        val sameDay = at.toLocalDate() == Instant.now().atZone(ZoneId.systemDefault()).toLocalDate()
        // The label drops the date when the reopening falls on today in the local zone and shows
        // it otherwise, with month names in Russian.
        val time = at.format(DateTimeFormatter.ofPattern(if (sameDay) "HH:mm" else "d MMM, HH:mm", Locale("ru")))

        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitText("5 часов: доступно снова $time")
    }

    @Test
    fun changingTheUsageModeReachesTheServerAndShows() {
        app.logIn("boris@branoza.test", "boris-stand-in-2")
        // This account asks for a 2FA code before the main screen and its menu appear.
        app.awaitDescription("Код 2FA").performTextInput("246810")
        app.awaitText("Подтвердить").performClick()
        app.awaitDescription("Меню").performClick()
        app.awaitText("Борис Кузнецов").performClick()
        app.awaitText("Подписка, затем баланс").assertIsSelected()

        app.awaitText("Баланс").performScrollTo().performClick()
        waitFor { account("boris@branoza.test").usageMode == "balance" }
        // More than one node can carry "Баланс", and the Selected flag changes only after the
        // server request completes. So the test waits for any of these nodes to be selected and
        // only then asserts on the first.
        app.waitUntil(20_000) {
            app.onAllNodes(hasText("Баланс")).fetchSemanticsNodes().any { it.config.getOrNull(SemanticsProperties.Selected) == true }
        }
        app.onAllNodes(hasText("Баланс"))[0].assertIsSelected()
    }

    @Test
    fun eachWebLinkOpensThePageBranozaLinksBuilds() {
        logInAnna()
        app.awaitText("Анна Смирнова").performClick()
        app.awaitText("Оплата").performScrollTo().performClick()
        assertEquals(BranozaLinks.billing(base), nextViewedUrl())
        app.awaitText("Поддержка").performScrollTo().performClick()
        assertEquals(BranozaLinks.support(base), nextViewedUrl())
        app.awaitText("Настройки").performScrollTo().performClick()
        assertEquals(BranozaLinks.app(base, "/settings"), nextViewedUrl())
        // Four unread notices are expected for this account. The count is part of the button's
        // content description.
        app.awaitDescription("Уведомления, непрочитанных: 4").performScrollTo().performClick()
        app.awaitDescription("Настройки уведомлений").performClick()
        assertEquals(BranozaLinks.notificationSettings(base), nextViewedUrl())
        // Pins the billing page to a literal host that differs from the API base. A change to the
        // link builder therefore cannot go unnoticed while both sides of the comparison above
        // still agree.
        assertEquals("https://service.example/billing", BranozaLinks.billing(base))
    }

    @Test
    fun theInboxCountsUnreadByTabMarksReadAndClearsTheBadge() {
        logInAnna()
        app.awaitDescription("Уведомления, непрочитанных: 4").performClick()
        app.awaitText("Лимит сессии скоро закончится")
        app.awaitDescription("Личные, непрочитанных: 2")
        app.awaitDescription("Системные, непрочитанных: 2").performClick()
        app.awaitText("Обновление сервиса")

        app.awaitText("Плановые работы").performClick()
        app.awaitText("Сервис будет недоступен 10 минут.")
        // Opening a notice has to set readAt on the server. The tab count then drops from 2 to 1.
        waitFor { notice("anna@branoza.test", "Плановые работы").readAt != null }
        app.awaitDescription("Назад").performClick()
        app.awaitDescription("Системные, непрочитанных: 1")

        // After everything is marked read, the tab and badge descriptions lose their unread
        // suffix.
        app.awaitText("Прочитать все").performClick()
        app.awaitDescription("Системные")
        app.awaitDescription("Личные")
        waitFor { server.notices.none { it.account.email == "anna@branoza.test" && it.readAt == null } }
        app.awaitDescription("Закрыть уведомления").performClick()
        app.awaitDescription("Уведомления")
    }

    @Test
    fun aReactionReachesTheServerAndOnlyASafeActionLinkIsOffered() {
        val anna = account("anna@branoza.test")
        synchronized(server.lock) {
            // Adds a critical personal notice whose action link uses a non-web scheme. This raises
            // the unread count from 4 to 5.
            server.notices += Notice(
                newId(), anna, "personal",
                JSONObject().put("category", "plan").put("severity", "critical").put("title", "Странная ссылка")
                    .put("body", "Ссылка не на веб-страницу.")
                    .put("payload", JSONObject().put("action_url", "javascript:alert(1)").put("action_label", "Подробнее")),
                null, "2025-06-04T10:00:00Z",
            )
        }
        logInAnna()
        app.awaitDescription("Уведомления, непрочитанных: 5").performClick()
        app.awaitText("Странная ссылка").performClick()
        app.awaitText("Ссылка не на веб-страницу.")
        // If no node carries the action label, no action button was rendered for that link.
        assertEquals(0, app.onAllNodes(hasText("Подробнее")).fetchSemanticsNodes().size)
        app.awaitDescription("Нравится").performClick()
        waitFor { notice("anna@branoza.test", "Странная ссылка").reaction == "like" }
        app.awaitDescription("Назад").performClick()

        // Lazy list items that are off screen are not in the semantics tree. The scroll is
        // therefore done on the list containing "Новый вход" until the target title is composed.
        app.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Новый вход")))
            .performScrollToNode(hasText("Лимит сессии скоро закончится"))
        app.awaitText("Лимит сессии скоро закончится").performClick()
        app.awaitText("Тарифы").performClick()
        // An action link with an https scheme opens exactly as the notice gives it.
        assertEquals("https://chat.service.example/billing", nextViewedUrl())
        app.awaitDescription("Не нравится").performClick()
        waitFor { notice("anna@branoza.test", "Лимит сессии скоро закончится").reaction == "dislike" }
        app.waitUntil(20_000) {
            app.onAllNodes(hasContentDescription("Не нравится")).fetchSemanticsNodes()
                .any { it.config.getOrNull(SemanticsProperties.Selected) == true }
        }
    }

    @Test
    fun linksKeepTheEnvironmentLabelAndActionLinksMustBeWebPages() {
        // A staging API host keeps its environment label in the page host. A plain API host gives
        // the support page its own subdomain.
        assertEquals("https://staging.example.com/billing", BranozaLinks.billing("https://api.staging.example.com/api/v1/".toHttpUrl()))
        assertEquals("https://support.example.com/", BranozaLinks.support("https://api.example.com/api/v1/".toHttpUrl()))
        assertEquals("https://chat.service.example/settings/notifications", BranozaLinks.notificationSettings(base))
        // Surrounding whitespace is trimmed and the upper-case scheme is kept. Null, blank input
        // and the non-web schemes all give null.
        assertEquals("HTTPS://x.example/a", BranozaLinks.safeActionUrl("  HTTPS://x.example/a "))
        listOf(null, " ", "javascript:alert(1)", "intent://x", "file:///etc/passwd").forEach {
            // The input serves as the failure message, so a failing case names itself.
            assertNull(it, BranozaLinks.safeActionUrl(it))
        }
    }

    @Test
    fun theInboxGroupsRepeatsWithinADayUnderItsTitle() {
        val zone = ZoneId.of("UTC")
        val now = Instant.parse("2025-06-03T12:00:00Z").toEpochMilli()
        // Every row is an unread personal plan notice. The rows differ only in id, title and
        // creation time.
        fun n(id: String, title: String, at: String) =
            Notification(id, "plan", "info", "personal", title, "", read = false, createdAt = at)
        val groups = inboxGroups(
            listOf(
                n("1", "Лимит", "2025-06-03T10:00:00Z"),
                n("2", "Лимит", "2025-06-03T09:00:00Z"),
                n("3", "Вход", "2025-06-03T08:00:00Z"),
                n("4", "Лимит", "2025-06-03T07:00:00Z"),
                n("5", "Лимит", "2025-06-02T07:00:00Z"),
                n("6", "Старое", ""),
            ),
            now, zone,
        )
        // With now at noon UTC, the same-day items go under "Сегодня" and the previous-day item
        // under "Вчера". The item with an empty timestamp goes under "Ранее".
        assertEquals(listOf("Сегодня", "Вчера", "Ранее"), groups.map { it.title })
        // Items 1 and 2 are adjacent with the same title, so they merge into one row with repeat
        // 2. Item 4 has that title as well but follows item 3, so it stays a separate row with
        // repeat 1.
        assertEquals(listOf("1" to 2, "3" to 1, "4" to 1), groups[0].rows.map { it.item.id to it.repeat })
        assertEquals(listOf("5" to 1), groups[1].rows.map { it.item.id to it.repeat })
    }
}
