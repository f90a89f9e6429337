/*
 * Opens the drawer, suspending until the drawer's open call returns.
 */
package ai.branoza.chat.ui

import androidx.compose.material3.DrawerState

private class OpenDrawerTask(private val drawerState: DrawerState) {
    suspend fun run() {
        drawerState.open()
    }
}
