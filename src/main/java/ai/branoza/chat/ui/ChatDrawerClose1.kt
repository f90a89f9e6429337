package ai.branoza.chat.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer finishes animating closed, so callers need a coroutine.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
  drawerState.close()
}
