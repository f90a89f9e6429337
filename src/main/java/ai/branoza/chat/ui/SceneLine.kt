package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Straight segment stroke from [a] to [b].
 */
internal class SceneLine(
    val a: Vec2,
    val b: Vec2,
    val color: Color,
    val width: Float,
)
