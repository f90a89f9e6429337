/*
 * Returns a coroutine block that closes the drawer, suspending while DrawerState animates it shut.
 */
package ai.branoza.chat.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal fun closeDrawerBlock(
    drawerState: DrawerState,
): suspend CoroutineScope.() -> Unit = {
    drawerState.close()
}
