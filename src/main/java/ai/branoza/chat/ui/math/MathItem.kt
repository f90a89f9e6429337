/*
 * Holds the positioned drawing primitives that math layout produces: text glyphs, rules and line
 * segments.
 */
package ai.branoza.chat.ui.math

/** A laid-out primitive. */
sealed interface MathItem {
    data class GlyphItem(
        val text: String,
        val face: MathFontFace,
        val sizePx: Float,
        val x: Float,
        val baselineY: Float,
        val scaleX: Float = 1f,
        val scaleY: Float = 1f,
    ) : MathItem

    /**
     * Positioned by its top edge and thickness, whereas GlyphItem is positioned by its baseline.
     */
    data class RuleItem(
        val x: Float,
        val top: Float,
        val width: Float,
        val thickness: Float,
    ) : MathItem

    data class LineItem(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val thickness: Float) : MathItem
}
