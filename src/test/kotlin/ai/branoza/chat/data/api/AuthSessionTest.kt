package ai.branoza.chat.data.api

import ai.branoza.chat.StandInRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthSessionTest {
    @get:Rule val standIn = StandInRule()

    @Test
    fun logsInRefreshesAndRefusesAWrongPassword() = runBlocking {
        val session = AuthSession.open(ApplicationProvider.getApplicationContext(), "https://chat.service.example/api/v1/")
        val anna = standIn.server.accountId("anna@branoza.test")

        val login = session.login("anna@branoza.test", "anna-stand-in-1")
        assertEquals(anna, (login as AuthResult.Authenticated).identity.accountId)
        assertEquals(anna, (session.refresh() as AuthResult.Authenticated).identity.accountId)

        // A refused login after a successful one leaves no identity behind, so the earlier session
        // does not survive a failed login.
        assertEquals(AuthResult.Rejected(401), session.login("anna@branoza.test", "wrong"))
        assertEquals(null, session.identity())
    }
}
