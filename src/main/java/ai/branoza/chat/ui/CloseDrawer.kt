/*
 * Suspending wrapper that closes the drawer; call it from a coroutine.
 */
package ai.branoza.chat.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) = drawerState.close()
