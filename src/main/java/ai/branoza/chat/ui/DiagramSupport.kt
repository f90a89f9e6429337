/*
 * Finds fenced draw or diagram blocks in chat message text, swaps them for slot markers, parses
 * their JSON specs and paints the resulting scene on a Compose Canvas. Message text goes through
 * extractDiagramBlocks and then layoutDiagramBlocks, whose markers come from diagramSlotMarker and
 * are recognised by DIAGRAM_SLOT_LINE. A block's body goes through parseDiagramJson to
 * DiagramCanvas, which builds a Scene with DiagramSceneBuilder, measures its labels and draws the
 * layers in a fixed order. Shared helpers clip lines, sample curves, pick axis ticks, read
 * numbers, points and grids from JSON under size and depth caps, and turn colour strings into
 * Color values. diagramLabel writes sub and superscripts as three private marker characters that
 * annotatedLabel later turns into styled spans, so both must use the same markers.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * State of the fence open during the scan: the marker character and run length a closer must
 * match, the lowercased info word, the offset where the opening line starts and the offset just
 * past it where the body begins.
 */
private data class OpenFence(
    val markerChar: Char,
    val markerLength: Int,
    val language: String,
    val start: Int,
    val body: Int,
)

// A closing fence must use the same marker character and be at least as long
// as the opener. Empty info strings are supported.
private val FENCE_START = Regex("""^ {0,3}(`{3,}|~{3,})\s*([^\s`]*)\s*$""")
/**
 * A closing line holds only the marker run after up to three spaces; any text after the run makes
 * it body text. An opener with two info words, such as a word, a space and another word, fails
 * FENCE_START and is not an opener at all.
 */
private val FENCE_CLOSE = Regex("""^ {0,3}(`{3,}|~{3,})\s*$""")
/**
 * Longer input is cut before scanning, so a diagram past this point is not found and one
 * straddling it is reported as unclosed.
 */
private const val MAX_SCAN_LENGTH = 2_000_000
/**
 * Spec text longer than this is rejected by parseDiagramJson, not truncated.
 */
private const val MAX_JSON_TEXT = 2_000_000

/**
 * Walks the text line by line, tracking one open fence at a time, and returns a block for each
 * draw or diagram fence in order. Fences of other languages are tracked too, so a draw fence
 * inside another code block is just its body. Example: "```draw\n{}\n```\n" gives one closed block
 * with body "{}" and offsets 0 and 15, the raw text covering both fence lines and the final
 * newline.
 */
internal fun extractDiagramBlocks(content: String): List<DiagramBlock> {
    if (content.isEmpty()) return emptyList()
    // Truncation keeps a prefix, so every offset into source is also a valid offset into content.
    val source = if (content.length <= MAX_SCAN_LENGTH) content else content.substring(0, MAX_SCAN_LENGTH)
    val result = mutableListOf<DiagramBlock>()
    var open: OpenFence? = null

    var cursor = 0
    while (cursor < source.length) {
        val end = source.indexOf('\n', cursor)
        val lineEnd = if (end < 0) source.length else end
        // after points past the newline, or to the end when the last line has none; it becomes the
        // next cursor and a block's end offset.
        val after = if (end < 0) source.length else end + 1
        val line = source.substring(cursor, lineEnd).let {
            // A trailing carriage return is dropped so CRLF text still matches the fence patterns.
            if (it.endsWith('\r')) it.dropLast(1) else it
        }
        val current = open
        if (current == null) {
            // Openers are only looked for while nothing is open, and one is recorded for any
            // language, including an empty info word.
            val start = FENCE_START.matchEntire(line)
            if (start != null) {
                open = OpenFence(
                    markerChar = start.groupValues[1][0],
                    markerLength = start.groupValues[1].length,
                    language = start.groupValues[2].lowercase(),
                    start = cursor,
                    body = after,
                )
            }
        } else {
            val close = FENCE_CLOSE.matchEntire(line)
            val marker = close?.groupValues?.get(1)
            // A four-backtick opener ignores a three-backtick line, which then stays in the body.
            if (marker != null && marker[0] == current.markerChar && marker.length >= current.markerLength) {
                // Only draw and diagram fences yield blocks; the language was lowercased on open,
                // so DRAW counts as well.
                if (current.language == "draw" || current.language == "diagram") {
                    result.add(DiagramBlock(
                        current.language,
                        source.substring(current.body, cursor).trim(),
                        source.substring(current.start, after),
                        current.start,
                        after,
                        closed = true,
                    ))
                }
                // Closing any fence, diagram or not, returns the scan to looking for openers.
                open = null
            }
        }
        cursor = after
    }
    // A diagram fence still open at the end becomes a block reaching the end with closed = false;
    // an unclosed fence of another language yields nothing.
    open?.takeIf { it.language == "draw" || it.language == "diagram" }?.let {
        result.add(DiagramBlock(
            it.language,
            source.substring(it.body).trim(),
            source.substring(it.start),
            it.start,
            source.length,
            closed = false,
        ))
    }
    return result
}

/**
 * Marker text written where block index was; DIAGRAM_SLOT_LINE recognises the same prefix followed
 * by the index.
 */
internal fun diagramSlotMarker(index: Int) = "$SLOT_MARKER_PREFIX$index"

/**
 * Returns the text with each diagram block replaced by its own line holding a slot marker,
 * together with the blocks in order, so marker n refers to blocks[n]. With no blocks the content
 * comes back unchanged.
 */
internal fun layoutDiagramBlocks(content: String, relocateLegacy: Boolean = true): DiagramLayout {
    val blocks = extractDiagramBlocks(content)
    if (blocks.isEmpty()) return DiagramLayout(content, blocks)

    // Every block is replaced by a slot marker, rewriting from the end so the
    // offsets of earlier blocks stay valid. A single trailing block that follows
    // the only solution heading is then moved up to sit right after it.
    var result = content
    // Example: with blocks at 10..30 and 50..70, replacing 50..70 first leaves 10..30 intact;
    // forward order would shift the second block by the change in length of the first.
    blocks.indices.reversed().forEach { index ->
        val block = blocks[index]
        result = result.substring(0, block.start) + "\n" + diagramSlotMarker(index) + "\n" +
            result.substring(block.end)
    }
    val first = blocks.singleOrNull()
    if (relocateLegacy && first != null && first.closed &&
        (first.kind == "draw" || first.kind == "diagram")) {
        val marker = diagramSlotMarker(0)
        val markerIndex = result.indexOf(marker)
        val tasks = TASK_HEADING.findAll(result).toList()
        val solutions = SOLUTION_HEADING.findAll(result).toList()
        // Relocation needs exactly one closed block, only whitespace after its marker (it ended
        // the message), at most one task heading, and exactly one solution heading placed before
        // the marker.
        if (markerIndex >= 0 && result.substring(markerIndex + marker.length).isBlank() &&
            tasks.size <= 1 && solutions.size == 1 && solutions[0].range.first < markerIndex) {
            // The marker and a blank line are inserted where the heading match starts, which can
            // be at blank lines above the heading since the pattern begins with \s*, and
            // replaceFirst then removes the old marker from the text that follows.
            val heading = solutions[0].range.first
            result = result.substring(0, heading) + "\n" + marker + "\n\n" +
                result.substring(heading).replaceFirst(marker, "")
        }
    }
    return DiagramLayout(result, blocks)
}

/**
 * Returns the spec object, or null for empty, too long or unparseable text. Example:
 * "```json\n{"a":1}\n```" strips to "json\n{"a":1}", which fails because it doesn't start with {,
 * so the fallback span {"a":1} is parsed instead.
 */
internal fun parseDiagramJson(text: String): JSONObject? {
    if (text.isEmpty() || text.length > MAX_JSON_TEXT) return null
    val source = stripOuterFence(text)
    if (source.isEmpty()) return null
    // When the object has a "diagram" key holding an object, that inner object is the spec.
    parseJsonObject(source)?.let { return unwrapDiagram(it) }

    // Fall back to the span between the first '{' and the last '}' when
    // other text surrounds the object.
    val start = source.indexOf('{')
    val end = source.lastIndexOf('}')
    if (start < 0 || end <= start) return null
    return parseJsonObject(source.substring(start, end + 1))?.let(::unwrapDiagram)
}

/**
 * Removes one leading ``` or ~~~ run and, if present, the same run at the end; an info word after
 * the opener stays in the result, and text without a leading fence is only trimmed.
 */
private fun stripOuterFence(text: String): String {
    val trimmed = text.trim()
    val marker = when {
        trimmed.startsWith("```") -> "```"
        trimmed.startsWith("~~~") -> "~~~"
        else -> null
    } ?: return trimmed
    val body = trimmed.substring(marker.length).trim()
    return if (body.endsWith(marker)) body.dropLast(marker.length).trim() else body
}

/**
 * Only text starting with { reaches JSONObject, and any parse failure yields null.
 */
private fun parseJsonObject(value: String): JSONObject? {
    val trimmed = value.trim()
    if (!trimmed.startsWith("{")) return null
    return runCatching { JSONObject(trimmed) }.getOrElse {
        // A stack overflow from deeply nested input also yields null, while other
        // VirtualMachineErrors such as OutOfMemoryError are rethrown.
        if (it is VirtualMachineError && it !is StackOverflowError) throw it
        null
    }
}

private fun unwrapDiagram(value: JSONObject): JSONObject {
    val nested = value.opt("diagram")
    return if (nested is JSONObject) nested else value
}

/**
 * Draws one spec scaled uniformly to fit and centred, at full width and at least 120dp tall;
 * nothing is drawn when the scene can't be built or is empty.
 */
@Composable
fun DiagramCanvas(
    spec: JSONObject,
    modifier: Modifier = Modifier,
    background: Color = Color.Transparent,
) {
    val palette = branoza
    // Falls back to hashCode when toString throws, so such a spec still gets a key.
    val identity = remember(spec) {
        runCatching { spec.toString() }.getOrElse { spec.hashCode().toString() }
    }
    // The scene is keyed by the JSON text rather than by the object instance.
    val scene = remember(identity, palette) {
        // The builder reruns only when the JSON text or the palette changes; a null result ends
        // the composable before any Canvas is emitted.
        buildDiagramScene(spec, palette)
    } ?: return
    if (scene.isEmpty()) return

    val measurer = rememberTextMeasurer()
    // Labels are measured once per scene and measurer, outside the draw block, so each frame
    // reuses the layouts.
    val labels = remember(scene, measurer) {
        measureLabels(scene.labels, measurer)
    }
    Canvas(modifier.fillMaxWidth().heightIn(min = 120.dp)) {
        if (size.width < 2f || size.height < 2f) return@Canvas
        if (background != Color.Transparent) drawRect(background)
        // Uniform scale from scene units to pixels, with the leftover axis centred. Example: a 320
        // by 240 canvas and a 640 by 320 scene give scale min(0.5, 0.75) = 0.5, left 0 and top
        // (240 - 160) / 2 = 40.
        val scale = minOf(
            size.width / scene.width,
            size.height / scene.height,
        )
        // Stops when the scale is infinite, NaN or not positive, as when a scene dimension is
        // negative or NaN or both are zero.
        if (!scale.isFinite() || scale <= 0f) return@Canvas
        val left = (size.width - scene.width * scale) / 2f
        val top = (size.height - scene.height * scale) / 2f
        // Maps scene units to canvas pixels; every layer below goes through it.
        fun point(point: Vec2) = Offset(
            left + point.x * scale,
            top + point.y * scale,
        )

        // Layers draw back to front: grid, axes, axis arrowheads, ticks, shapes, dots, labels.
        // Stroke widths scale with the drawing but keep a pixel floor, 1.2 px for axes.
        scene.grid.forEach { stroke ->
            drawLine(stroke.color, point(stroke.a), point(stroke.b),
                strokeWidth = max(stroke.width * scale, 1f))
        }
        scene.axes.forEach { axis ->
            drawLine(axis.color, point(axis.a), point(axis.b),
                strokeWidth = max(axis.width * scale, 1.2f))
        }
        scene.axisArrows.forEach {
            drawArrowhead(point(it.from), point(it.to), it.color, 8f * scale)
        }
        scene.tickMarks.forEach { tick ->
            drawLine(tick.color, point(tick.a), point(tick.b),
                strokeWidth = max(tick.width * scale, 1f))
        }
        // Only shapes are clipped to the scene rectangle; dots and labels drawn later can extend
        // past its edge.
        clipRect(
            left,
            top,
            left + scene.width * scale,
            top + scene.height * scale,
        ) {
            drawShapes(scene.shapes, ::point, scale)
        }
        // The dot radius is in dp, not scaled with the scene, and at least 2.2 px; label placement
        // uses it as well.
        val dotRadius = max(3.5f.dp.toPx(), 2.2f)
        scene.dots.forEach { dot ->
            drawCircle(dot.color, dotRadius, point(dot.position))
        }
        drawLabels(labels, ::point, dotRadius)
    }
}

/**
 * Any Exception from the builder becomes null; Errors are not caught.
 */
private fun buildDiagramScene(spec: JSONObject, palette: BranozaPalette): Scene? {
    return try {
        DiagramSceneBuilder(spec, palette).build()
    } catch (_: Exception) {
        // A spec that cannot be built is simply not rendered.
        null
    }
}

internal fun midpoint(a: Vec2, b: Vec2) = Vec2((a.x + b.x) / 2f, (a.y + b.y) / 2f)

/**
 * True inside the viewport or within one unit past any of its edges.
 */
internal fun insideView(point: Vec2, viewport: Viewport) =
    point.x in -1f..(viewport.width + 1f) && point.y in -1f..(viewport.height + 1f)

/**
 * Applies the matrix [c -s; s c] to the offset (sx, sy) and adds it to center, a rotation when c
 * and s are the cosine and sine of one angle. Example: sx 2, sy 0, c 0, s 1 gives center plus (0,
 * 2).
 */
internal fun rectCorner(center: Vec2, sx: Double, sy: Double, c: Double, s: Double): Vec2 {
    val x = sx * c - sy * s
    val y = sx * s + sy * c
    return Vec2((center.x + x).toFloat(), (center.y + y).toFloat())
}

/**
 * Appends 20 points of the cubic Bézier in Bernstein form at t = 0.05, 0.10 up to 1.0; t = 0 is
 * skipped, so p0 is not added and the last point equals p3.
 */
internal fun appendCubic(target: MutableList<Vec2>, p0: Vec2, p1: Vec2, p2: Vec2, p3: Vec2) {
    repeat(20) { sample ->
        val t = (sample + 1).toFloat() / 20f
        val inverse = 1f - t
        val q0 = inverse * inverse * inverse
        val q1 = 3f * inverse * inverse * t
        val q2 = 3f * inverse * t * t
        val q3 = t * t * t
        target.add(Vec2(
            q0 * p0.x + q1 * p1.x + q2 * p2.x + q3 * p3.x,
            q0 * p0.y + q1 * p1.y + q2 * p2.y + q3 * p3.y,
        ))
    }
}

/**
 * Returns 33 points from angle start to start + sweep inclusive, in radians as cos and sin take
 * them; a negative sweep runs the other way.
 */
internal fun sampleArc(center: Vec2, radius: Float, start: Float, sweep: Float): List<Vec2> {
    val count = 32
    return List(count + 1) { index ->
        val angle = start + sweep * index / count
        Vec2(
            center.x + cos(angle) * radius,
            center.y + sin(angle) * radius,
        )
    }
}

/**
 * Clips the line a + t(b - a) to the bounds by narrowing the allowed t range per axis: "line"
 * starts unbounded, "seg" at 0..1 and any other kind at t >= 0. Example: a (0,0), b (2,0), x
 * bounds 0..1, y bounds -1..1, kind seg: x gives t 0..0.5, y is parallel and inside, so the result
 * runs (0,0) to (1,0).
 */
internal fun clipLine(a: Vec2, b: Vec2, bounds: Bounds, kind: String): Pair<Vec2, Vec2>? {
    val dx = (b.x - a.x).toDouble()
    val dy = (b.y - a.y).toDouble()
    if (hypot(dx, dy) < DIAGRAM_EPS) return null
    var lo = if (kind == "line") Double.NEGATIVE_INFINITY else 0.0
    var hi = if (kind == "seg") 1.0 else Double.POSITIVE_INFINITY
    arrayOf(dx to a.x.toDouble(), dy to a.y.toDouble()).forEachIndexed { axis, (delta, start) ->
        val lower = doubleArrayOf(bounds.x0, bounds.y0)[axis]
        val upper = doubleArrayOf(bounds.x1, bounds.y1)[axis]
        // A parallel axis can't narrow t; the line is either wholly within that slab or misses it.
        if (abs(delta) < DIAGRAM_EPS) {
            if (start < lower || start > upper) return null
        } else {
            // Parameters where the line crosses the lower and upper edges; their order depends on
            // the sign of delta, hence min and max.
            val t0 = (lower - start) / delta
            val t1 = (upper - start) / delta
            lo = max(lo, min(t0, t1))
            hi = min(hi, max(t0, t1))
        }
    }
    // lo > hi means no overlap, as for a ray pointing away from the box; an infinite end can't be
    // drawn.
    if (lo > hi || !lo.isFinite() || !hi.isFinite()) return null
    return Vec2((a.x + lo * dx).toFloat(), (a.y + lo * dy).toFloat()) to
        Vec2((a.x + hi * dx).toFloat(), (a.y + hi * dy).toFloat())
}

/**
 * Bounds around the finite points with 8% padding per axis; an axis with no spread is widened to
 * the larger spread, at least 1, centred on its value. Example: (0,0) and (4,0) give y -2..2, then
 * padding 0.32 yields x -0.32..4.32 and y -2.32..2.32. No finite points gives -5..5 on both axes.
 */
internal fun autoBounds(points: List<Vec2>): Bounds {
    val finite = points.filter { it.x.isFinite() && it.y.isFinite() }
    if (finite.isEmpty()) return Bounds(-5.0, 5.0, -5.0, 5.0)
    var minX = finite.minOf { it.x.toDouble() }
    var maxX = finite.maxOf { it.x.toDouble() }
    var minY = finite.minOf { it.y.toDouble() }
    var maxY = finite.maxOf { it.y.toDouble() }
    val size = max(max(maxX - minX, maxY - minY), 1.0)
    if (maxX - minX < 1e-9) { val c = (minX + maxX) / 2; minX = c - size / 2; maxX = c + size / 2 }
    if (maxY - minY < 1e-9) { val c = (minY + maxY) / 2; minY = c - size / 2; maxY = c + size / 2 }
    val padX = (maxX - minX) * 0.08
    val padY = (maxY - minY) * 0.08
    return Bounds(minX - padX, maxX + padX, minY - padY, maxY + padY)
}

/**
 * Needs x and y both as valid two-number ranges; otherwise null.
 */
internal fun readView(view: JSONObject?): Bounds? {
    if (view == null) return null
    val xs = readRange(view.opt("x")) ?: return null
    val ys = readRange(view.opt("y")) ?: return null
    return Bounds(xs.first, xs.second, ys.first, ys.second)
}

/**
 * Exactly two valid numbers with the second strictly larger; equal or reversed ends give null.
 */
private fun readRange(value: Any?): Pair<Double, Double>? {
    val numbers = readNumbers(value, exact = 2) ?: return null
    return if (numbers[1] > numbers[0]) numbers[0] to numbers[1] else null
}

/**
 * Needs positive steps and a bounds object with valid x and y ranges. The line count per axis is
 * floor(span / step) + 1, with 1e-9 absorbing rounding, and more than 200 on either axis rejects
 * the grid. Example: x 0..10 with step 2.5 counts 5.
 */
internal fun readGrid(raw: Any?): GridSpec? {
    val grid = raw as? JSONObject ?: return null
    val step = readNumbers(grid.opt("step"), exact = 2) ?: return null
    if (!step[0].isFinite() || !step[1].isFinite() || step[0] <= 0.0 || step[1] <= 0.0) {
        return null
    }
    val bounds = grid.optJSONObject("bounds") ?: return null
    val x = readRange(bounds.opt("x")) ?: return null
    val y = readRange(bounds.opt("y")) ?: return null
    val countX = floor((x.second - x.first) / step[0] + 1e-9) + 1
    val countY = floor((y.second - y.first) / step[1] + 1e-9) + 1
    if (!countX.isFinite() || !countY.isFinite() || countX < 1 || countY < 1 ||
        countX > 200 || countY > 200) return null
    return GridSpec(step[0], step[1], Bounds(x.first, x.second, y.first, y.second),
        countX.toInt(), countY.toInt())
}

/**
 * Reads at most the first 200 entries; one entry that is not a valid number makes the whole result
 * empty, because the return in the lambda leaves readTickList itself. A non-array gives null.
 */
internal fun readTickList(value: Any?): List<Double>? {
    val values = value as? JSONArray ?: return null
    return List(min(values.length(), 200)) { index ->
        numberOrNull(values.opt(index)) ?: return emptyList()
    }
}

/**
 * Picks a step of 1, 2, 5 or 10 times a power of ten near span / target (a target below 2 counts
 * as 2) and returns its multiples in the range, ends included within 1e-9. Example: 0..10 with
 * target 5 gives raw 2, power 1, step 2 and ticks 0, 2, 4, 6, 8, 10.
 */
internal fun niceTicks(minimum: Double, maximum: Double, target: Int): List<Double> {
    if (!minimum.isFinite() || !maximum.isFinite() || maximum <= minimum) return emptyList()
    val raw = (maximum - minimum) / max(2, target)
    if (!raw.isFinite() || raw <= 0.0) return emptyList()
    val power = 10.0.pow(floor(log10(raw)))
    val ratio = raw / power
    val scale = listOf(1.0, 2.0, 5.0, 10.0).firstOrNull { it >= ratio } ?: 10.0
    val step = scale * power
    if (!step.isFinite() || step <= 0.0) return emptyList()
    val firstValue = ceil(minimum / step - 1e-9)
    val lastValue = floor(maximum / step + 1e-9)
    if (!firstValue.isFinite() || !lastValue.isFinite() ||
        abs(firstValue) > 1e9 || abs(lastValue) > 1e9) return emptyList()
    val first = firstValue.toLong()
    val last = lastValue.toLong()
    val count = last - first + 1
    // No ticks, or more than 100, gives an empty list rather than a partial one.
    if (count !in 1L..100L) return emptyList()
    // Ticks are integer multiples of step, so 0 comes out exactly 0 instead of an accumulated sum.
    return (0 until count.toInt()).map { (first + it) * step }
}

/**
 * Values below 1e-12 print as 0; magnitudes from 100000 up or below 0.0001 use one-decimal
 * scientific form with a .0 mantissa shortened, so 200000 gives 2e+05. Others round to 8 decimals
 * without trailing zeros, so 0.1 + 0.2 prints 0.3 and 100.0 prints 100.
 */
internal fun tickText(value: Double): String {
    if (abs(value) < 1e-12) return "0"
    if (abs(value) >= 100_000.0 || abs(value) < 1e-4) {
        return String.format(Locale.ROOT, "%.1e", value).replace(".0e", "e")
    }
    // Going through toString keeps the double's shortest decimal form rather than its full binary
    // expansion.
    return BigDecimal(value.toString())
        .setScale(8, RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()
}

/**
 * Accepts any finite Number below MAX_COORDINATE in magnitude; strings and other values give null.
 */
internal fun numberOrNull(value: Any?): Double? {
    val number = (value as? Number)?.toDouble() ?: return null
    return number.takeIf { it.isFinite() && abs(it) < MAX_COORDINATE }
}

/**
 * Two or three valid numbers or null, and exact > 0 demands that count; the return in the lambda
 * makes one bad entry fail the whole read.
 */
private fun readNumbers(value: Any?, exact: Int = -1): List<Double>? {
    val array = value as? JSONArray ?: return null
    if (array.length() !in 2..3) return null
    if (exact > 0 && array.length() != exact) return null
    return List(array.length()) { numberOrNull(array.opt(it)) ?: return null }
}

/**
 * An array is read directly, an object is followed through its "at" value, and a string is looked
 * up as a key of points and resolved again. The depth cap turns reference cycles, such as A naming
 * B and B naming A, into null.
 */
internal fun resolvePoint(raw: Any?, points: JSONObject?, depth: Int): List<Double>? {
    if (depth > 8) return null
    return when (raw) {
        is JSONArray -> readNumbers(raw)
        is JSONObject -> resolvePoint(raw.opt("at"), points, depth + 1)
        is String -> points?.takeIf { it.has(raw) }?.let { resolvePoint(it.opt(raw), points, depth + 1) }
        else -> null
    }
}

/**
 * True when an array of exactly three valid numbers occurs anywhere in the value, searching object
 * values and array items to depth 16.
 */
internal fun contains3d(value: Any?, depth: Int): Boolean {
    if (depth > 16) return false
    val array = value as? JSONArray ?: return when (value) {
        is JSONObject -> value.keys().asSequence().any { contains3d(value.opt(it), depth + 1) }
        else -> false
    }
    if (array.length() == 3 && (0 until 3).all { numberOrNull(array.opt(it)) != null }) return true
    return (0 until array.length()).any { contains3d(array.opt(it), depth + 1) }
}

/**
 * Strings are trimmed; any other value becomes empty.
 */
internal fun labelText(value: Any?) = (value as? String)?.trim().orEmpty()

/**
 * Drops control characters other than newline, keeps the first 300 of what remains, then rewrites
 * names and scripts.
 */
internal fun diagramLabel(value: String, knownPoints: Set<String> = emptySet()): String {
    val cleaned = buildString {
        value.forEach { character ->
            if (character == '\n' || character >= ' ') append(character)
        }
    }.take(300)
    return diagramTextParts(cleaned, knownPoints)
}

// Rewrites indexed point names, Greek words and "deg", then wraps every
// sub/superscript in the private script markers.
private fun diagramTextParts(value: String, pointNames: Set<String>): String {
    // Runs only when point names are known: in a token of capital letters with optional indices,
    // each letter-plus-number becomes letter_{number} only if it names a known point. Example:
    // with A1 known, A1B2 becomes A_{1}B2.
    val indexed = if (pointNames.isNotEmpty()) LABEL_TOKEN.replace(value) { match ->
        val token = match.value
        if (LABEL_INDEXED.matches(token)) {
            LABEL_INDEX_ONE.replace(token) { part ->
                val letter = part.groupValues[1]
                val number = part.groupValues[2].ifEmpty { part.groupValues[3] }
                if (pointNames.contains(letter + number)) letter + "_{" + number + "}" else part.value
            }
        } else {
            token
        }
    } else value
    // Greek words need word boundaries and _ is a word character, so x_alpha keeps the word while
    // x_{alpha} has it replaced.
    val greek = GREEK_WORDS.replace(indexed) { GREEK_SYMBOLS[it.value] ?: it.value }
    val text = DEG_WORD.replace(greek, "\u00B0")
    val builder = StringBuilder(text.length + 16)
    var cursor = 0
    // Each _ or ^ script, braced or a bare signed integer or word, becomes an opener, the script
    // text and the closer. Example: a_{n+1} keeps n+1 as one subscript, while x^2 superscripts 2.
    LABEL_SCRIPT.findAll(text).forEach { match ->
        if (match.range.first > cursor) builder.append(text, cursor, match.range.first)
        val script = match.groupValues[2].ifEmpty { match.groupValues[3] }
        builder.append(if (match.groupValues[1] == "_") SUB_OPEN else SUP_OPEN)
        builder.append(script)
        builder.append(SCRIPT_CLOSE)
        cursor = match.range.last + 1
    }
    if (cursor < text.length) builder.append(text, cursor, text.length)
    return builder.toString()
}

/**
 * Collects keys of points that are one capital letter with an index, written A1, A_1 or A_{1}, in
 * the plain form A1; keys without an index are left out.
 */
internal fun diagramPointShorthand(spec: JSONObject): Set<String> {
    val rawPoints = spec.optJSONObject("points") ?: return emptySet()
    return rawPoints.keys().asSequence().mapNotNullTo(HashSet()) { key ->
        val match = LABEL_POINT_NAME.matchEntire(key)
            ?: return@mapNotNullTo null
        "${match.groupValues[1]}${match.groupValues[2].ifEmpty { match.groupValues[3] }}"
    }
}

fun diagramLabelForTest(value: String, pointNames: Set<String>) =
    diagramLabel(value, pointNames)

/**
 * The same rewriting with the marker characters removed, leaving only the visible text.
 */
fun diagramLabelVisibleForTest(value: String, pointNames: Set<String>): String {
    val raw = diagramLabel(value, pointNames)
    return raw
        .replace(SCRIPT_CLOSE.toString(), "")
        .replace(SUB_OPEN.toString(), "")
        .replace(SUP_OPEN.toString(), "")
}

private data class MeasuredLabel(
    val label: SceneLabel,
    val layout: TextLayoutResult,
)

/**
 * Lays out each label once in 11sp serif, italic for point, item and text labels, up to 3 lines
 * and 2000 px wide with an ellipsis. Labels that are empty apart from close markers, or whose
 * measurement throws, are left out.
 */
private fun measureLabels(
    labels: List<SceneLabel>,
    measurer: TextMeasurer,
): List<MeasuredLabel> {
    return labels.mapNotNull { label ->
        val visible = label.text.replace(SCRIPT_CLOSE.toString(), "")
        if (visible.isEmpty()) return@mapNotNull null
        val italic = label.kind == LabelKind.POINT || label.kind == LabelKind.ITEM ||
            label.kind == LabelKind.TEXT
        val style = TextStyle(
            color = label.color,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal,
            fontStyle = if (italic) FontStyle.Italic else FontStyle.Normal,
            fontFamily = FontFamily.Serif,
        )
        runCatching {
            measurer.measure(
                text = annotatedLabel(label.text),
                style = style,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 3,
                constraints = Constraints(maxWidth = 2000),
            )
        }.getOrNull()?.let { MeasuredLabel(label, it) }
    }
}

/**
 * Turns marker-delimited scripts into 7.5sp spans shifted down for subscripts and up for
 * superscripts; the markers themselves are not copied. An opener with no later closer is skipped
 * and the text after it stays plain.
 */
private fun annotatedLabel(text: String): AnnotatedString {
    if (!text.contains(SUB_OPEN) && !text.contains(SUP_OPEN)) return AnnotatedString(text)
    return buildAnnotatedString {
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                SUB_OPEN, SUP_OPEN -> {
                    val marker = text[index]
                    val close = text.indexOf(SCRIPT_CLOSE, startIndex = index + 1)
                    if (close < 0) {
                        index++
                        continue
                    }
                    // The span starts at the builder's current length, since earlier appends
                    // already moved it.
                    val start = this.length
                    append(text.substring(index + 1, close))
                    addStyle(
                        SpanStyle(
                            fontSize = 7.5.sp,
                            baselineShift = BaselineShift(if (marker == SUB_OPEN) -0.22f else 0.32f),
                        ),
                        start,
                        this.length,
                    )
                    index = close + 1
                }
                else -> {
                    // A plain run goes up to the next opener so it is appended in one piece.
                    val next = text.indexOfAny(charArrayOf(SUB_OPEN, SUP_OPEN), index)
                    val end = if (next < 0) text.length else next
                    append(text.substring(index, end))
                    index = end
                }
            }
        }
    }
}

/**
 * A shape with a circle is drawn only as an ellipse; otherwise its points form a path. Fill goes
 * down before the outline so the outline stays on top, and shapes with non-positive radii or fewer
 * than two points are skipped.
 */
private fun DrawScope.drawShapes(shapes: List<SceneShape>, point: (Vec2) -> Offset, scale: Float) {
    shapes.forEach { shape ->
        shape.circle?.let { oval ->
            if (oval.radiusX <= 0f || oval.radiusY <= 0f) return@forEach
            val center = point(oval.center)
            val rx = oval.radiusX * scale
            val ry = oval.radiusY * scale
            val topLeft = Offset(center.x - rx, center.y - ry)
            val size = Size(rx * 2f, ry * 2f)
            shape.fill?.let { drawOval(it, topLeft, size) }
            drawOval(shape.color, topLeft, size, style = shape.strokeStyle(scale))
            return@forEach
        }
        if (shape.points.size < 2) return@forEach
        val path = Path()
        shape.points.forEachIndexed { index, vertex ->
            val mapped = point(vertex)
            if (index == 0) path.moveTo(mapped.x, mapped.y) else path.lineTo(mapped.x, mapped.y)
        }
        if (shape.closed) path.close()
        shape.fill?.let { drawPath(path, it) }
        drawPath(path, shape.color, style = shape.strokeStyle(scale))
        // The arrowhead follows the last segment, from the second-to-last point to the last.
        if (shape.arrow) {
            drawArrowhead(
                point(shape.points[shape.points.lastIndex - 1]),
                point(shape.points.last()),
                shape.color,
                8f * scale,
            )
        }
    }
}

/**
 * Width, dash and gap scale with the drawing but keep minimums of 1.1, 2 and 1.5 px, so strokes
 * and dashes stay visible when the diagram is small.
 */
private fun SceneShape.strokeStyle(scale: Float): Stroke {
    val dash = if (dash) PathEffect.dashPathEffect(
        floatArrayOf(max(6f * scale, 2f), max(4f * scale, 1.5f)),
    ) else null
    return Stroke(
        width = max(width * scale, 1.1f),
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
        pathEffect = dash,
    )
}

/**
 * Filled triangle with its tip at to, its base size pixels back along from-to and half a size to
 * each side; size is clamped to 4..16 px and a segment under 0.01 px draws nothing. Example: from
 * (0,0) to (10,0) with size 8 gives corners (10,0), (2,4) and (2,-4).
 */
private fun DrawScope.drawArrowhead(from: Offset, to: Offset, color: Color, preferredSize: Float) {
    val dx = to.x - from.x
    val dy = to.y - from.y
    val length = hypot(dx.toDouble(), dy.toDouble()).toFloat()
    if (length < 0.01f) return
    val ux = dx / length
    val uy = dy / length
    val size = preferredSize.coerceIn(4f, 16f)
    val baseX = to.x - ux * size
    val baseY = to.y - uy * size
    val half = size * 0.5f
    val px = -uy * half
    val py = ux * half
    val path = Path().apply {
        moveTo(to.x, to.y)
        lineTo(baseX + px, baseY + py)
        lineTo(baseX - px, baseY - py)
        close()
    }
    drawPath(path, color)
}

/**
 * Places each measured label next to its anchor by kind, then clamps it inside a 2 px margin.
 */
private fun DrawScope.drawLabels(
    labels: List<MeasuredLabel>,
    point: (Vec2) -> Offset,
    dotRadius: Float,
) {
    labels.forEach { measured ->
        val label = measured.label
        val labelWidth = measured.layout.size.width.toFloat()
        val labelHeight = measured.layout.size.height.toFloat()
        if (labelWidth <= 0f || labelHeight <= 0f) {
            return@forEach
        }
        val anchor = point(label.at)
        val gap = 4.dp.toPx()
        var x: Float
        var y: Float
        // Point labels go up and right of the anchor, items centred above, text centred on it, x
        // ticks centred below, y ticks and the x-axis name to the left, and the y-axis name to the
        // right.
        when (label.kind) {
            LabelKind.POINT -> {
                x = anchor.x + gap
                y = anchor.y - labelHeight - gap
            }
            LabelKind.ITEM -> {
                x = anchor.x - labelWidth / 2f
                y = anchor.y - labelHeight - gap
            }
            LabelKind.TEXT -> {
                x = anchor.x - labelWidth / 2f
                y = anchor.y - labelHeight / 2f
            }
            LabelKind.TICK_X -> {
                x = anchor.x - labelWidth / 2f
                y = anchor.y
            }
            LabelKind.TICK_Y -> {
                x = anchor.x - labelWidth
                y = anchor.y - labelHeight / 2f
            }
            LabelKind.AXIS_X -> {
                x = anchor.x - labelWidth
                y = anchor.y - labelHeight / 2f
            }
            LabelKind.AXIS_Y -> {
                x = anchor.x + gap
                y = anchor.y - labelHeight / 2f
            }
        }
        // Fixed labels are always centred on the anchor; free point labels sit 0.4 dot radius
        // above it instead of a full gap.
        if (label.fixed) {
            x = anchor.x - labelWidth / 2f
            y = anchor.y - labelHeight / 2f
        } else if (label.kind == LabelKind.POINT && dotRadius > 0f) {
            y = anchor.y - labelHeight - 0.4f * dotRadius
        }
        // A label too big for the canvas with the margin would give coerceIn an empty range, which
        // throws, so it is skipped.
        if (size.width - labelWidth - 2f < 2f || size.height - labelHeight - 2f < 2f) {
            return@forEach
        }
        val left = x.coerceIn(2f, size.width - labelWidth - 2f)
        val top = y.coerceIn(2f, size.height - labelHeight - 2f)
        drawText(measured.layout, topLeft = Offset(left, top))
    }
}

/**
 * Parses a colour string case-insensitively: named colours, #hex, rgb or rgba, and hsl or hsla.
 * Empty text, currentcolor, strings over 64 characters and anything unparsed give fallback;
 * transparent gives Color.Transparent.
 */
internal fun safeColor(value: Any?, fallback: Color): Color {
    val raw = value as? String ?: return fallback
    if (raw.length > 64) return fallback
    val color = raw.trim().lowercase(Locale.ROOT)
    return when {
        color.isEmpty() || color == "currentcolor" -> fallback
        color == "transparent" -> Color.Transparent
        NAMED_COLORS.containsKey(color) -> Color(NAMED_COLORS.getValue(color))
        color.startsWith("#") -> hexColor(color) ?: fallback
        else -> RGB_PATTERN.matchEntire(color)?.let { match ->
            val red = match.groupValues[1].toIntOrNull() ?: return fallback
            val green = match.groupValues[2].toIntOrNull() ?: return fallback
            val blue = match.groupValues[3].toIntOrNull() ?: return fallback
            // Channels over 255 fall back rather than being clamped; alpha must be 0, 1 or a
            // fraction such as 0.5, and a missing alpha means opaque.
            if (red > 255 || green > 255 || blue > 255) return fallback
            val alpha = match.groupValues[4].ifEmpty { "1" }.toDoubleOrNull() ?: 1.0
            Color(red, green, blue, (alpha * 255.0).roundToInt().coerceIn(0, 255))
        } ?: HSL_PATTERN.matchEntire(color)?.let { match ->
            val hue = match.groupValues[1].toDoubleOrNull() ?: return fallback
            val saturation = match.groupValues[2].toDoubleOrNull() ?: return fallback
            val lightness = match.groupValues[3].toDoubleOrNull() ?: return fallback
            // Hue above 360 or percentages above 100 fall back; the percentages go in as fractions
            // of 1.
            if (hue > 360.0 || saturation > 100.0 || lightness > 100.0) return fallback
            val alpha = match.groupValues[4].ifEmpty { "1" }.toDoubleOrNull() ?: 1.0
            hslColor(hue, saturation / 100.0, lightness / 100.0, alpha)
        } ?: fallback
    }
}

/**
 * Accepts 3, 4, 6 or 8 hex digits after #; the lowercase check works because safeColor lowercased
 * the text. Short forms repeat each digit (times 17, so f gives 255), and the fourth digit or last
 * pair is alpha.
 */
private fun hexColor(raw: String): Color? {
    val hex = raw.substring(1).takeIf { it.all { c -> c in "0123456789abcdef" } } ?: return null
    fun nibble(i: Int) = hex[i].digitToInt(16)
    fun byte(i: Int) = nibble(i) * 16 + nibble(i + 1)
    return when (hex.length) {
        3 -> Color(nibble(0) * 17, nibble(1) * 17, nibble(2) * 17)
        4 -> Color(nibble(0) * 17, nibble(1) * 17, nibble(2) * 17, nibble(3) * 17)
        6 -> Color(byte(0), byte(2), byte(4))
        8 -> Color(byte(0), byte(2), byte(4), byte(6))
        else -> null
    }
}

/**
 * Chroma comes from saturation and lightness, the hue's 60-degree sector picks which channel gets
 * chroma and which the second component, then the offset lifts all three. Example: hue 120,
 * saturation 1, lightness 0.5 give chroma 1, sector 2 and offset 0, so (0, 255, 0).
 */
private fun hslColor(hue: Double, saturation: Double, lightness: Double, alpha: Double): Color {
    val chroma = (1.0 - abs(2.0 * lightness - 1.0)) * saturation
    // Wraps the hue into 0..360 before dividing, so 360 falls in sector 0 like 0.
    val normalizedHue = ((hue % 360.0) + 360.0) % 360.0 / 60.0
    val second = chroma * (1.0 - abs(normalizedHue % 2.0 - 1.0))
    val (red, green, blue) = when (floor(normalizedHue).toInt() % 6) {
        0 -> Triple(chroma, second, 0.0)
        1 -> Triple(second, chroma, 0.0)
        2 -> Triple(0.0, chroma, second)
        3 -> Triple(0.0, second, chroma)
        4 -> Triple(second, 0.0, chroma)
        else -> Triple(chroma, 0.0, second)
    }
    val offset = lightness - chroma / 2.0
    return Color(
        ((red + offset) * 255.0).roundToInt().coerceIn(0, 255),
        ((green + offset) * 255.0).roundToInt().coerceIn(0, 255),
        ((blue + offset) * 255.0).roundToInt().coerceIn(0, 255),
        (alpha * 255.0).roundToInt().coerceIn(0, 255),
    )
}

internal const val AXES_NONE = 0
internal const val AXES_BOTH = 1
internal const val AXES_X_ONLY = 2
internal const val DESIGN_WIDTH = 640.0
internal const val MAX_DESIGN_COORDINATE = 1_000_000.0
/**
 * Magnitude limit for every number read through numberOrNull; larger inputs read as missing.
 */
internal const val MAX_COORDINATE = 1_000_000.0
/**
 * Below this clipLine treats a segment as zero length or an axis as parallel.
 */
internal const val DIAGRAM_EPS = 1e-10
internal val TWO_PI = (kotlin.math.PI * 2.0).toFloat()
internal val CABINET_ANGLE = kotlin.math.PI / 6.0
/**
 * Written into label text by diagramTextParts and read by annotatedLabel; input text already
 * holding these characters is treated as script markup too.
 */
private const val SUB_OPEN = '\uFF5F'
private const val SUP_OPEN = '\uFF5E'
private const val SCRIPT_CLOSE = '\uFF5D'

/**
 * Matches a line holding only a slot marker and captures its index, the form layoutDiagramBlocks
 * writes.
 */
internal val DIAGRAM_SLOT_LINE = Regex("""^\s*BRANOZA_DIAGRAM_SLOT_(\d+)\s*$""")
private const val SLOT_MARKER_PREFIX = "BRANOZA_DIAGRAM_SLOT_"
/**
 * Optional leading whitespace, up to six # marks and an opening ** allowed, then one of three
 * heading words and a number; case-insensitive and matched per line.
 */
private val TASK_HEADING = Regex(
    """^\s*(?:#{1,6}\s*)?(?:\*\*)?(?:Задача|Задание|Номер)\s+\d+""",
    setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE),
)
/**
 * A line holding only the heading word, optionally with # marks, bold markers and a trailing colon
 * or period.
 */
private val SOLUTION_HEADING = Regex(
    """^\s*(?:#{1,6}\s*)?(?:\*\*)?Решение(?:\*\*)?\s*[:.]?\s*$""",
    setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE),
)
/**
 * Case-sensitive: capitalised forms exist only for the eleven listed words, so Alpha stays as
 * written; every word matched here has an entry in GREEK_SYMBOLS.
 */
private val GREEK_WORDS = Regex(
    """\b(alpha|beta|gamma|delta|epsilon|zeta|eta|theta|iota|kappa|lambda|mu|nu|xi|omicron|pi|rho|sigma|tau|upsilon|phi|chi|psi|omega|Gamma|Delta|Theta|Lambda|Xi|Pi|Sigma|Upsilon|Phi|Psi|Omega)\b""",
)
private val DEG_WORD = Regex("""\bdeg\b""")
private val GREEK_SYMBOLS = mapOf(
    "alpha" to "\u03B1", "beta" to "\u03B2", "gamma" to "\u03B3", "delta" to "\u03B4",
    "epsilon" to "\u03B5", "zeta" to "\u03B6", "eta" to "\u03B7", "theta" to "\u03B8",
    "iota" to "\u03B9", "kappa" to "\u03BA", "lambda" to "\u03BB", "mu" to "\u03BC",
    "nu" to "\u03BD", "xi" to "\u03BE", "omicron" to "\u03BF", "pi" to "\u03C0",
    "rho" to "\u03C1", "sigma" to "\u03C3", "tau" to "\u03C4", "upsilon" to "\u03C5",
    "phi" to "\u03C6", "chi" to "\u03C7", "psi" to "\u03C8", "omega" to "\u03C9",
    "Gamma" to "\u0393", "Delta" to "\u0394", "Theta" to "\u0398", "Lambda" to "\u039B",
    "Xi" to "\u039E", "Pi" to "\u03A0", "Sigma" to "\u03A3", "Upsilon" to "\u03A5",
    "Phi" to "\u03A6", "Psi" to "\u03A8", "Omega" to "\u03A9",
)
/**
 * A _ or ^ followed by a braced group without nested braces, a signed integer, or a letter
 * followed by letters and digits.
 */
private val LABEL_SCRIPT = Regex("""([_^])(?:\{([^{}]*)\}|([+-]?\d+|[\p{L}][\p{L}\p{N}]*))""")
private val LABEL_TOKEN = Regex("""[A-Za-z\d_{}]+""")
/**
 * LABEL_TOKEN yields runs of letters, digits, _ and braces; this accepts a run only if it is
 * capital letters each with an optional index, so lowercase words are never rewritten.
 */
private val LABEL_INDEXED = Regex("""(?:[A-Z](?:_?(?:\{\d+\}|\d+))?)+""")
private val LABEL_INDEX_ONE = Regex("""([A-Z])_?(?:\{(\d+)\}|(\d+))""")
/**
 * Whole-key form of LABEL_INDEX_ONE for point names; group 2 holds a braced index and group 3 a
 * bare one.
 */
private val LABEL_POINT_NAME = Regex("""^([A-Z])_?(?:\{(\d+)\}|(\d+))$""")
private val RGB_PATTERN = Regex(
    """rgba?\(\s*(\d{1,3})\s*,\s*(\d{1,3})\s*,\s*(\d{1,3})(?:\s*,\s*(0|1|0?\.\d+))?\s*\)""",
)
private val HSL_PATTERN = Regex(
    """hsla?\(\s*(\d{1,3}(?:\.\d+)?)\s*,\s*(\d{1,3}(?:\.\d+)?)%\s*,\s*(\d{1,3}(?:\.\d+)?)%(?:\s*,\s*(0|1|0?\.\d+))?\s*\)""",
)
/**
 * ARGB values with full alpha, keyed by lowercase name to match safeColor's lowercased input.
 */
private val NAMED_COLORS = mapOf(
    "black" to 0xFF000000L, "white" to 0xFFFFFFFFL, "red" to 0xFFDC2626L,
    "green" to 0xFF16A34AL, "blue" to 0xFF2563EBL, "yellow" to 0xFFFFFF00L,
    "orange" to 0xFFEA580CL, "purple" to 0xFF7C3AEDL, "pink" to 0xFFFFC0CBL,
    "gray" to 0xFF808080L, "grey" to 0xFF808080L, "silver" to 0xFFC0C0C0L,
    "navy" to 0xFF000080L, "teal" to 0xFF008080L, "cyan" to 0xFF00FFFFL,
    "magenta" to 0xFFFF00FFL, "lime" to 0xFF00FF00L, "maroon" to 0xFF800000L,
    "olive" to 0xFF808000L, "aqua" to 0xFF00FFFFL, "fuchsia" to 0xFFFF00FFL,
    "indigo" to 0xFF4B0082L, "violet" to 0xFFEE82EEL, "brown" to 0xFFA52A2AL,
    "gold" to 0xFFFFD700L, "coral" to 0xFFFF7F50L, "crimson" to 0xFFDC143CL,
    "tomato" to 0xFFFF6347L, "darkred" to 0xFF8B0000L, "darkgreen" to 0xFF006400L,
    "darkblue" to 0xFF00008BL, "royalblue" to 0xFF4169E1L, "steelblue" to 0xFF4682B4L,
)
internal val LINE_OPS = listOf("seg", "line", "ray", "vec")
internal val ARC_OPS = listOf("arc", "angle", "right")
