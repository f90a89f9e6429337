/*
 * Turns a TeX string into a bitmap. TexParser parses it, MathLayoutEngine lays it out using
 * Paint-based measurements, and the resulting glyphs, rules and lines are drawn onto an ARGB_8888
 * bitmap. Finished images are kept in an LRU cache keyed by every render input. Paints, typefaces
 * and rule paints are cached separately, so measuring and drawing share the same Paint objects.
 * render() checks the input and the cache before calling renderInternal(), and any failure along
 * the way comes back as null.
 */
package ai.branoza.chat.ui.math

import ai.branoza.chat.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.LruCache
import androidx.core.content.res.ResourcesCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.ceil
import kotlin.math.max

internal object MathRenderer {
    /**
     * The budget is in bitmap bytes rather than entries, so a 400×100 ARGB_8888 image uses 160,000
     * of it.
     */
    private const val CACHE_BYTES = 12 * 1024 * 1024
    private const val MAX_BITMAP_WIDTH = 8_000
    private const val MAX_BITMAP_HEIGHT = 4_096
    /**
     * The pixel cap can bind even when both sides are within limits: 8000×2100 is 16.8M pixels and
     * is rejected.
     */
    private const val MAX_BITMAP_PIXELS = 16_000_000L
    /**
     * Glyph-presence checks always use this one size, so they reuse one cached Paint per face and
     * color.
     */
    private const val MIN_MEASURE_SIZE = 16f
    private const val MAX_TEXT_SIZE = 512f
    /**
     * This margin is added on the left, right and top; the bottom gets none beyond the glyphs or
     * the requested descent.
     */
    private const val PADDING = 3

    /**
     * Holds every input that changes the output pixels, with descent already normalised, so an
     * invalid descent and zero share one entry.
     */
    private data class RenderKey(
        val tex: String,
        val display: Boolean,
        val color: Int,
        val sizePx: Float,
        val descentPx: Float,
    )

    private data class PaintKey(val face: MathFontFace, val sizePx: Float, val color: Int)

    /**
     * sizeOf never returns less than 1, so even a zero-byte image counts against the budget.
     */
    private val cache = object : LruCache<RenderKey, MathImage>(CACHE_BYTES) {
        override fun sizeOf(key: RenderKey, value: MathImage): Int = max(1, value.bitmap.byteCount)
    }
    // Number of renders served from the cache; reset by clearCache().
    private val cacheHits = AtomicInteger(0)
    /**
     * Bounded by entry count, not bytes: at most 96 paints.
     */
    private val paints = LruCache<PaintKey, Paint>(96)
    private val typefaces = ConcurrentHashMap<MathFontFace, Typeface>()
    /**
     * Only typeface loading takes this lock; cached reads go straight to the map.
     */
    private val typefaceLock = Any()

    fun render(
        context: Context,
        tex: String,
        display: Boolean,
        color: Int,
        sizePx: Float,
        descentPx: Float = 0f,
    ): MathImage? {
        // Rejects blank TeX and any size that is NaN, infinite, not positive or above 512 px.
        if (tex.isBlank() || !sizePx.isFinite() || sizePx <= 0f || sizePx > MAX_TEXT_SIZE) return null
        // A NaN, infinite or non-positive descent becomes 0, e.g. -2f becomes 0f.
        val safeDescent = descentPx.takeIf { it.isFinite() && it > 0f } ?: 0f
        val key = RenderKey(tex, display, color, sizePx, safeDescent)
        cache.get(key)?.let {
            cacheHits.incrementAndGet()
            return it
        }
        // Uses the application context because the typefaces and paints it produces stay in
        // long-lived caches. An exception anywhere in parsing, layout or drawing yields null, and
        // null results are not cached, so the next call tries again.
        val image = runCatching { renderInternal(context.applicationContext, key) }.getOrNull()
        image?.let { cache.put(key, it) }
        return image
    }

    fun cacheHitCount(): Int = cacheHits.get()

    /**
     * Only the image cache and the hit counter are reset; paints and typefaces stay cached.
     */
    fun clearCache() {
        cache.evictAll()
        cacheHits.set(0)
    }

    private fun renderInternal(context: Context, key: RenderKey): MathImage? {
        val root = TexParser.parse(key.tex, key.display)
        // Measurement takes its Paints from the same cache and color as drawing, so layout widths
        // match the drawn text.
        val metrics = AndroidMathMetrics { face, size -> paint(context, face, size, key.color) }
        val box = MathLayoutEngine(metrics, key.sizePx, key.display).layout(root)
        if (!box.width.isFinite() || !box.height.isFinite() || !box.depth.isFinite()) return null
        // An empty layout, with no width and no vertical extent, produces no image.
        if (box.width <= 0f && box.height + box.depth <= 0f) return null
        // The bitmap must reach below the baseline by the box depth or the requested descent, whichever is larger.
        val baseline = ceil(box.height).toInt() + PADDING
        val glyphBottom = ceil(box.height + box.depth).toInt() + PADDING
        val descentBottom = baseline + ceil(key.descentPx).toInt()
        val widthPx = ceil(box.width).toInt() + PADDING * 2
        // Example: height 10.2, depth 3.4, descent 6 gives baseline 11+3=14, glyphBottom 14+3=17
        // and descentBottom 20, so the height is 20.
        val heightPx = max(glyphBottom, descentBottom)
        // Catches a layout width of -6 or less, where the padding cannot make the width positive.
        if (widthPx <= 0 || heightPx <= 0) return null
        if (widthPx > MAX_BITMAP_WIDTH || heightPx > MAX_BITMAP_HEIGHT) return null
        if (widthPx.toLong() * heightPx > MAX_BITMAP_PIXELS) return null
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // After this shift, item coordinates are relative to the left margin and the baseline, so
        // negative y values lie above the baseline.
        canvas.translate(PADDING.toFloat(), baseline.toFloat())
        drawItems(canvas, box.items, context, key.color)
        return MathImage(bitmap, baseline, widthPx, heightPx)
    }

    private fun drawItems(canvas: Canvas, items: List<MathItem>, context: Context, color: Int) {
        for (item in items) {
            when (item) {
                is MathItem.GlyphItem -> {
                    val paint = paint(context, item.face, item.sizePx, color)
                    if (item.scaleX == 1f && item.scaleY == 1f) {
                        canvas.drawText(item.text, item.x, item.baselineY, paint)
                    } else {
                        // save/restore keeps this glyph's translate and scale from affecting later
                        // items.
                        canvas.save()
                        canvas.translate(item.x, item.baselineY)
                        canvas.scale(item.scaleX, item.scaleY)
                        canvas.drawText(item.text, 0f, 0f, paint)
                        canvas.restore()
                    }
                }
                is MathItem.RuleItem -> {
                    // Rule paints are cached per color and drawn without anti-aliasing, so rules
                    // get hard pixel edges.
                    val rule = rulePaint(color)
                    canvas.drawRect(item.x, item.top, item.x + item.width, item.top + item.thickness, rule)
                }
                is MathItem.LineItem -> {
                    // A new paint is built for each line; the stroke is at least 1 px, so a
                    // thickness of 0.4 draws at 1.
                    val line = linePaint(color, item.thickness)
                    canvas.drawLine(item.x1, item.y1, item.x2, item.y2, line)
                }
            }
        }
    }

    private fun paint(context: Context, face: MathFontFace, sizePx: Float, color: Int): Paint {
        val key = PaintKey(face, sizePx, color)
        // On a miss, two threads can both build a Paint, and the later put replaces the earlier
        // one.
        paints.get(key)?.let { return it }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizePx
            this.color = color
            typeface = typeface(context, face)
            isSubpixelText = true
        }
        paints.put(key, paint)
        return paint
    }

    private val rulePaints = ConcurrentHashMap<Int, Paint>()

    private fun rulePaint(color: Int): Paint = rulePaints.getOrPut(color) {
        Paint().apply {
            this.color = color
            style = Paint.Style.FILL
            isAntiAlias = false
        }
    }

    private fun linePaint(color: Int, thickness: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = max(1f, thickness)
    }

    /**
     * Checks the map first, then checks it again inside the lock, so each face is loaded at most
     * once. A failed load falls back to SERIF, and that fallback is cached and never retried.
     */
    private fun typeface(context: Context, face: MathFontFace): Typeface {
        typefaces[face]?.let { return it }
        return synchronized(typefaceLock) {
            typefaces[face]?.let { return@synchronized it }
            val resolved = runCatching {
                when (face) {
                    MathFontFace.SYSTEM_SERIF -> Typeface.SERIF
                    MathFontFace.SYSTEM_SERIF_BOLD -> Typeface.create(Typeface.SERIF, Typeface.BOLD)
                    else -> ResourcesCompat.getFont(context, fontResource(face)) ?: Typeface.SERIF
                }
            }.getOrDefault(Typeface.SERIF)
            typefaces[face] = resolved
            resolved
        }
    }

    /**
     * typeface() resolves both system faces before calling this, so their entries here only keep
     * the when exhaustive.
     */
    private fun fontResource(face: MathFontFace): Int = when (face) {
        MathFontFace.SYSTEM_SERIF -> R.font.katex_main_regular
        MathFontFace.SYSTEM_SERIF_BOLD -> R.font.katex_main_regular
        MathFontFace.MAIN_REGULAR -> R.font.katex_main_regular
        MathFontFace.MAIN_BOLD -> R.font.katex_main_bold
        MathFontFace.MAIN_ITALIC -> R.font.katex_main_italic
        MathFontFace.MAIN_BOLD_ITALIC -> R.font.katex_main_bold_italic
        MathFontFace.MATH_ITALIC -> R.font.katex_math_italic
        MathFontFace.MATH_BOLD_ITALIC -> R.font.katex_math_bold_italic
        MathFontFace.SIZE1 -> R.font.katex_size1_regular
        MathFontFace.SIZE2 -> R.font.katex_size2_regular
        MathFontFace.SIZE3 -> R.font.katex_size3_regular
        MathFontFace.SIZE4 -> R.font.katex_size4_regular
        MathFontFace.AMS -> R.font.katex_ams_regular
        MathFontFace.CALIGRAPHIC -> R.font.katex_caligraphic_regular
        MathFontFace.SCRIPT -> R.font.katex_script_regular
        MathFontFace.FRAKTUR -> R.font.katex_fraktur_regular
        MathFontFace.SANS_REGULAR -> R.font.katex_sans_serif_regular
        MathFontFace.SANS_BOLD -> R.font.katex_sans_serif_bold
        MathFontFace.SANS_ITALIC -> R.font.katex_sans_serif_italic
        MathFontFace.TYPEWRITER -> R.font.katex_typewriter_regular
    }

    /**
     * Answers the layout engine's measurement questions by calling the supplied Paint provider.
     */
    private class AndroidMathMetrics(
        private val paintProvider: (MathFontFace, Float) -> Paint,
    ) : MathMetrics {
        override fun advance(text: String, face: MathFontFace, sizePx: Float): Float =
            paintProvider(face, sizePx).measureText(text)

        /**
         * Width is the advance. left, right, top and bottom are ink bounds from getTextBounds
         * relative to the baseline origin, with top negative above it. Empty text returns width 0
         * without creating a Paint.
         */
        override fun bounds(text: String, face: MathFontFace, sizePx: Float): GlyphBounds {
            if (text.isEmpty()) return GlyphBounds(width = 0f)
            val paint = paintProvider(face, sizePx)
            val rect = Rect()
            paint.getTextBounds(text, 0, text.length, rect)
            return GlyphBounds(
                width = paint.measureText(text),
                left = rect.left.toFloat(),
                right = rect.right.toFloat(),
                top = rect.top.toFloat(),
                bottom = rect.bottom.toFloat(),
            )
        }

        override fun hasGlyph(text: String, face: MathFontFace): Boolean {
            if (text.isEmpty()) return true
            // If the check throws, the glyph is assumed to be present.
            return runCatching { paintProvider(face, MIN_MEASURE_SIZE).hasGlyph(text) }.getOrDefault(true)
        }
    }
}
