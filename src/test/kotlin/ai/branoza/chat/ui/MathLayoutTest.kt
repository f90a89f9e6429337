/*
 * Lays out TeX with MathLayoutEngine at 20 px using fixed metrics, so positions depend only on the
 * engine, and checks where glyphs sit relative to rules and to each other. The y axis grows
 * downward, so a smaller y is higher.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.ui.math.GlyphBounds
import ai.branoza.chat.ui.math.MathFontFace
import ai.branoza.chat.ui.math.MathItem
import ai.branoza.chat.ui.math.MathLayoutEngine
import ai.branoza.chat.ui.math.MathMetrics
import ai.branoza.chat.ui.math.TexParser
import org.junit.Assert.assertTrue
import org.junit.Test

/** J42: TeX from an answer laid out the way MathRenderer does it, with fixed glyph metrics. */
class MathLayoutTest {
    /**
     * Each character advances half the font size, for example 10 px at 20 px. Every glyph gets the
     * same vertical extents of 0.7 of the size up and 0.2 down, and the radical test's top check
     * relies on the 0.7.
     */
    private val metrics = object : MathMetrics {
        override fun advance(text: String, face: MathFontFace, sizePx: Float) = text.length * 0.5f * sizePx
        override fun bounds(text: String, face: MathFontFace, sizePx: Float) =
            GlyphBounds(advance(text, face, sizePx), 0f, advance(text, face, sizePx), -0.7f * sizePx, 0.2f * sizePx)
    }

    private fun layout(tex: String, display: Boolean) =
        MathLayoutEngine(metrics, 20f, display).layout(TexParser.parse(tex, display)).items

    private fun List<MathItem>.glyph(text: String) = filterIsInstance<MathItem.GlyphItem>().single { it.text == text }

    @Test
    fun inlineFractionStacksAroundItsBar() {
        val tex = (parseInline("$\\frac{a}{b}$").single() as MarkdownInline.Math).tex
        val items = layout(tex, display = false)
        val bar = items.filterIsInstance<MathItem.RuleItem>().single()
        assertTrue(items.glyph("a").baselineY < bar.top)
        assertTrue(items.glyph("b").baselineY > bar.top + bar.thickness)
    }

    @Test
    fun radicalCoversItsBodyWithAVinculum() {
        val items = layout("\\sqrt{x^2}", display = true)
        val sign = items.glyph("\u221A")
        val vinculum = items.filterIsInstance<MathItem.RuleItem>().single()
        val x = items.glyph("x")
        val two = items.glyph("2")
        assertTrue(sign.x < x.x && vinculum.x + vinculum.width >= two.x)
        assertTrue(vinculum.top < two.baselineY - 0.7f * two.sizePx)
        // The exponent must be smaller than x and raised above x's baseline.
        assertTrue(two.sizePx < x.sizePx && two.baselineY < x.baselineY)
    }
}
