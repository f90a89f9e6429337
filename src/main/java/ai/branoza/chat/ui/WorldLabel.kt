package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * A text label placed at [at] in world coordinates, with colour [color] and kind [kind].
 * [fixed] marks a label fixed in place.
 */
internal class WorldLabel(
    val text: String,
    val at: Vec2,
    val color: Color,
    val kind: LabelKind,
    val fixed: Boolean,
)
