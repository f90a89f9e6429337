/*
 * Supplies composables in this file with the system navigation bar insets.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable

private val NavigationInsets: WindowInsets @Composable get() = WindowInsets.navigationBars
