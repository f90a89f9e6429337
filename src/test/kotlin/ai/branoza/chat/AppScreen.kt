package ai.branoza.chat

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits (up to 20 s of real time, for the stand-in server) until a node with this text shows. */
fun AppRule.awaitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    waitUntil(20_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasText(text, substring = substring))[0]
}

fun AppRule.awaitDescription(description: String): SemanticsNodeInteraction {
    waitUntil(20_000) { onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodes(hasContentDescription(description))[0]
}

/** Logs in from the login form as a person would, and waits for the workspace. */
fun AppRule.logIn(email: String, password: String) {
    awaitDescription("Email").performTextInput(email)
    onNodeWithContentDescription("Пароль").performTextInput(password)
    awaitText("Войти").performClick()
}
