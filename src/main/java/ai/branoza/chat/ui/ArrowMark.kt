/*
 * Holds an arrow's start point, end point and draw colour.
 */
package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

internal class ArrowMark(val from: Vec2, val to: Vec2, val color: Color)
