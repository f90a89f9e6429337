package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Designed geometry: either a point path or a circle, with its style fields.
 */
internal class SceneShape(
    /** Polygon vertices; empty when [circle] is set. */
    val points: List<Vec2> = emptyList(),
    val circle: SceneCircle? = null,
    val closed: Boolean = false,
    val color: Color,
    /** Stroke weight. */
    val width: Float,
    val dash: Boolean,
    val arrow: Boolean,
    /** Interior fill, null = none. */
    val fill: Color?,
)
