package ai.branoza.chat

import ai.branoza.chat.data.api.loadPlanLimits
import ai.branoza.chat.ui.ThemePreference
import ai.branoza.chat.ui.UiChatCoordinator
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Screen tests of MainActivity against the stand-in server: start, log in and out, theme. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAndLoginTest {
    /**
     * Order 0 makes this the outer rule. The server is up and the process singletons are cleared
     * before the activity launches, and this rule is torn down only after the activity has
     * finished.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aFreshStartShowsTheLoginFormWhoseButtonNeedsAPassword() {
        app.awaitText("Войдите, чтобы продолжить")
        app.onNodeWithContentDescription("Email").performTextInput("anna@branoza.test")
        // With an email but no password, the login button must stay disabled.
        app.awaitText("Войти").assertIsNotEnabled()
    }

    @Test
    fun loggingInShowsTheWorkspaceAndLoggingOutReturnsToTheLoginForm() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Меню").performClick()
        app.awaitText("Выйти").performClick()
        app.awaitText("Войдите, чтобы продолжить")
    }

    @Test
    fun aSessionTheServerEndedReturnsToTheLoginFormWhicheverCallSeesItFirst() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        // The workspace has loaded: its model list names Auto.
        app.awaitText("Auto")
        // Emptying both the access and the refresh tokens ends the session, so neither a call nor
        // a refresh can succeed. This is done under the server's lock.
        synchronized(standIn.server.lock) {
            standIn.server.accessTokens.clear()
            standIn.server.refreshTokens.clear()
        }
        // A background caller, the plan limits' fetch, is the first to meet the ended session.
        assertNull(runBlocking { UiChatCoordinator.open(app.activity).session.loadPlanLimits() })
        app.awaitText("Войдите, чтобы продолжить")
    }

    @Test
    fun theTwoStepAccountAsksForTheCodeAndRefusesAWrongOne() {
        app.logIn("boris@branoza.test", "boris-stand-in-2")
        app.awaitText("Подтверждение входа")
        app.onNodeWithContentDescription("Код 2FA").performTextInput("000000")
        app.awaitText("Подтвердить").performClick()
        app.awaitText("Неверный email, пароль или код.")
    }

    @Test
    fun switchingTheThemeModeChangesTheResolvedTheme() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Меню").performClick()
        app.awaitText("Анна Смирнова").performClick()
        app.awaitText("Светлая").performClick()
        // The decor background turns opaque white once the light theme is applied, and the wait
        // allows up to 5 s for that. The stored mode is checked separately afterwards.
        app.waitUntil(5_000) { (app.activity.window.decorView.background as? ColorDrawable)?.color == 0xFFFFFFFF.toInt() }
        assertEquals(ThemePreference.MODE_LIGHT, ThemePreference.mode(app.activity))
    }
}
