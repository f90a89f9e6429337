/*
 * Holds three colors (start, middle and end) for the effort scale.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
internal class EffortPalette(
    val start: Color,
    val middle: Color,
    val end: Color,
)
