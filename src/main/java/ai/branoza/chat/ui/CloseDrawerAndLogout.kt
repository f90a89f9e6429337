/*
 * Builds a coroutine block that waits for the drawer to close, then calls logout.
 */
package ai.branoza.chat.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal fun closeDrawerAndLogout(
    drawerState: DrawerState,
    coordinator: UiChatCoordinator,
): suspend CoroutineScope.() -> Unit = {
    drawerState.close()
    coordinator.logout()
}
