package ai.branoza.chat.ui

import androidx.compose.material3.DrawerState

/**
 * File-private, so this cannot clash with a same-named function in another file.
 */
private suspend fun closeDrawer(drawerState: DrawerState) {
  drawerState.close()
}
