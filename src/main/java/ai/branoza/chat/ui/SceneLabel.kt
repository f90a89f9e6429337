package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * A text overlay anchored at a point.
 */
internal class SceneLabel(
    val text: String,
    /** Anchor point (world space unless [fixed]). */
    val at: Vec2,
    val color: Color,
    val kind: LabelKind,
    /** Fixed in screen space. */
    val fixed: Boolean,
)
