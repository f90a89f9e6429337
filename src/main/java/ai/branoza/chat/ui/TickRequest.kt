package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Request for [count] tick marks in [color] between [a] and [b].
 */
internal class TickRequest(val a: Vec2, val b: Vec2, val count: Int, val color: Color)
