/*
 * Pairs a Compose Color tint with a text label, compared by value as a data class.
 */
package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

data class BrandStyle(val tint: Color, val label: String)
