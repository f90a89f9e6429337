package ai.branoza.chat.ui.math

/** Font-metric source for laying out math glyphs. */
internal interface MathMetrics {
    fun advance(text: String, face: MathFontFace, sizePx: Float): Float
    fun bounds(text: String, face: MathFontFace, sizePx: Float): GlyphBounds
    /**
     * Defaults to true, so implementations that don't override it report every glyph as present.
     */
    fun hasGlyph(text: String, face: MathFontFace): Boolean = true
}
