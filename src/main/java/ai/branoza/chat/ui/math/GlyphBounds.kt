package ai.branoza.chat.ui.math

/**
 * Per-glyph measured geometry.
 * [width] = the advance; [left]/[right]/[top]/[bottom] = ink extents.
 */
data class GlyphBounds(
    val width: Float,
    val left: Float = 0f,
    val right: Float = 0f,
    val top: Float = 0f,
    val bottom: Float = 0f,
)
