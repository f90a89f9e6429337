package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * A shape in world coordinates: a path through [points] or the circle [circle],
 * with its stroke properties.
 */
internal class WorldShape(
    val points: List<Vec2> = emptyList(),
    val circle: WorldCircle? = null,
    val closed: Boolean = false,
    val color: Color,
    val width: Float,
    val dash: Boolean,
    val arrow: Boolean,
    val fill: Boolean,
    val kind: String? = null,
)
