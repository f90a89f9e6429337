package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Colored marker point in the scene.
 */
internal class SceneDot(
    val position: Vec2,
    val color: Color,
)
