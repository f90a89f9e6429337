/*
 * Turns a JSON diagram spec into a screen-space Scene of shapes, grid lines, axes, arrow heads,
 * ticks, labels and point dots, or null when Scene::isEmpty holds. build runs the whole pass in a
 * fixed order. readPoints fills the named points, then has3d is set, then readItem turns each item
 * into world shapes, labels, hatch requests and bounds entries. createViewport then fits those
 * bounds to the canvas, and everything is mapped to screen coordinates. The builder's lists are
 * never cleared, so a second build call on the same instance would append to them again.
 */
package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color
import java.io.IOException
import kotlin.math.*
import org.json.JSONArray
import org.json.JSONObject

/**
 * Items without their own color fall back to palette entries. Dots default to palette.link and
 * axis, tick and grid lines use palette.textMuted.
 */
internal class DiagramSceneBuilder(
    private val spec: JSONObject,
    private val palette: BranozaPalette,
) {
    /**
     * Null when the spec has no "points" object. It is also the table that resolve passes to
     * resolvePoint for every item reference.
     */
    private val pointsObject = spec.optJSONObject("points")
    /**
     * Insertion order is kept, so dots and their labels come out in the order readPoints met the
     * keys.
     */
    private val resolved = LinkedHashMap<String, ResolvedPoint>()
    /**
     * These hold shapes in world coordinates, already projected to 2D. They become screen shapes
     * only in mapShape, once the viewport exists.
     */
    private val shapes = ArrayList<WorldShape>()
    private val worldLabels = ArrayList<WorldLabel>()
    /**
     * Every world position an item or point contributes goes here. autoBounds uses this list to
     * fit the view when the spec gives no explicit "view".
     */
    private val bounds = ArrayList<Vec2>()
    /**
     * Holds the segment endpoints and mark counts in world space. Hatch marks are drawn after
     * mapping, so their 5-unit size is in screen units.
     */
    private val tickRequests = ArrayList<TickRequest>()
    /**
     * project reads this flag, so it must be final before any call to resolve or project.
     */
    private var has3d = false

    // 0: no axes, 1: both axes, 2: x axis only
    private val axesMode = when (val value = spec.opt("axes")) {
        is Boolean -> if (value) AXES_BOTH else AXES_NONE
        is String -> if (value == "x") AXES_X_ONLY else AXES_NONE
        else -> AXES_NONE
    }
    /**
     * Defaults to true when the key is absent or not a Boolean. The same holds for axisArrows.
     */
    private val equalScale = spec.opt("equal") as? Boolean ?: true
    private val axisArrowsEnabled = spec.opt("axisArrows") as? Boolean ?: true

    /**
     * Everything the method places must be collected before the viewport is built, because the
     * viewport is fitted to all bounds at once.
     */
    @Throws(IOException::class)
    fun build(): Scene? {
        // Points are read first because the 3D check on the next line inspects their coordinate
        // counts.
        readPoints()
        // The flag is true if any named point has three or more coordinates, or if contains3d
        // reports so for the items array.
        has3d = resolved.values.any { it.at.size >= 3 } || contains3d(spec.optJSONArray("items"), 0)
        // Every named point enters bounds, including hidden ones, so a hidden point still widens
        // the automatic view.
        resolved.values.forEach { bounds.add(project(it.at)) }
        // Items are read only after has3d is fixed, because resolve projects each reference as it
        // is read.
        readItems()
        // The diagram counts as flat only with no 3D coordinates and no pyramid, prism or solid
        // item. Grid and axes are drawn only for flat diagrams.
        val flatDiagram = !has3d && !containsSolid()
        val explicitView = readView(spec.optJSONObject("view"))
        var viewBounds = explicitView ?: autoBounds(bounds)
        // An x-only axis with an automatic view replaces the fitted y range with a symmetric band
        // of 0.17 times the x span, with the span floored at 1. Example: x from -2 to 8 gives span
        // 10, height 1.7 and y from -1.7 to 1.7.
        if (explicitView == null && axesMode == AXES_X_ONLY) {
            val height = max(viewBounds.x1 - viewBounds.x0, 1.0) * 0.17
            viewBounds = Bounds(viewBounds.x0, viewBounds.x1, -height, height)
        }
        val gridValue = spec.opt("grid")
        // readGrid is consulted only for flat diagrams. Otherwise the grid spec is null even when
        // the spec has a "grid" value.
        val grid = if (flatDiagram) readGrid(gridValue) else null
        val viewport = createViewport(viewBounds, equalScale, grid)

        // Line shapes that clip to nothing come back null and are dropped here.
        val scenePolylines = shapes.mapNotNull { mapShape(it, viewport) }
        val sceneLabels = ArrayList<SceneLabel>()
        val completeLabels = diagramPointShorthand(spec)

        // Item labels with blank text are skipped, and so are labels whose mapped anchor falls
        // outside the view.
        worldLabels.forEach { label ->
            if (!label.text.isBlank()) {
                val point = viewport.map(label.at)
                if (insideView(point, viewport)) {
                    sceneLabels.add(
                        SceneLabel(diagramLabel(label.text, completeLabels), point, label.color, label.kind, label.fixed),
                    )
                }
            }
        }
        val dots = ArrayList<SceneDot>()
        // A hidden point gets neither a dot nor a label. A visible one is labeled with its "label"
        // field or, failing that, its key name.
        resolved.forEach { (name, point) ->
            if (!point.hide) {
                val dot = viewport.map(project(point.at))
                if (insideView(dot, viewport)) {
                    dots.add(SceneDot(dot, safeColor(point.color, palette.link)))
                    val text = point.label ?: name
                    if (text.isNotBlank()) {
                        sceneLabels.add(
                            SceneLabel(
                                diagramLabel(text, completeLabels),
                                dot,
                                safeColor(point.color, palette.textSecondary),
                                LabelKind.POINT,
                                point.fixed,
                            ),
                        )
                    }
                }
            }
        }

        val grids = ArrayList<SceneLine>()
        // Grid lines need either a parsed grid spec or a literal true. With true but no parsed
        // spec, addGrid falls back to nice-number lines.
        if (flatDiagram && (gridValue == true || grid != null)) {
            addGrid(grids, viewport, grid)
        }
        val axes = ArrayList<SceneLine>()
        val arrows = ArrayList<ArrowMark>()
        val ticks = ArrayList<SceneLine>()
        val axisColor = palette.textMuted
        // This is where the world origin lands on screen. Each axis is drawn only when that zero
        // line lies within the canvas.
        val originX = viewport.mapX(0.0)
        val originY = viewport.mapY(0.0)
        val horizontalAxisVisible = originY in 0f..viewport.height
        val verticalAxisVisible = originX in 0f..viewport.width
        // drawAxes covers both the "both" and the x-only modes. The vertical axis, its ticks and
        // its name need the "both" mode.
        val drawAxes = flatDiagram && axesMode != AXES_NONE
        val drawYAxis = flatDiagram && axesMode == AXES_BOTH

        if (drawAxes && horizontalAxisVisible) {
            // The horizontal axis stops 8 units short of the right edge, and the arrow head spans
            // its last 18 units.
            axes.add(SceneLine(Vec2(0f, originY), Vec2(viewport.width - 8f, originY), axisColor, 1.5f))
            if (axisArrowsEnabled) {
                arrows.add(ArrowMark(Vec2(viewport.width - 26f, originY), Vec2(viewport.width - 8f, originY), axisColor))
            }
        }
        if (drawYAxis && verticalAxisVisible) {
            // The vertical axis runs from the bottom edge up to 8 units below the top, with the
            // arrow head on its top 18 units.
            axes.add(SceneLine(Vec2(originX, viewport.height), Vec2(originX, 8f), axisColor, 1.5f))
            if (axisArrowsEnabled) {
                arrows.add(ArrowMark(Vec2(originX, 26f), Vec2(originX, 8f), axisColor))
            }
        }
        val tickValue = spec.opt("ticks")
        // ticks:false gives no config and, through the check below, no axis ticks at all. Any
        // non-object value, such as true or a missing key, gives a null config, so labels and
        // marks keep their true defaults.
        val tickConfig = if (tickValue == false) null else tickValue as? JSONObject
        val showTickLabels = tickConfig?.opt("labels") as? Boolean ?: true
        val drawTickMarks = tickConfig?.opt("marks") as? Boolean ?: true
        // Explicit x or y lists win. Otherwise x aims at 8 nice ticks and y at about one per 70
        // units of height, at least 3. Example: height 320 gives 320/70 = 4.57, which rounds to 5.
        val xTicks = readTickList(tickConfig?.opt("x")) ?: niceTicks(viewport.minX, viewport.maxX, 8)
        val yTicks = readTickList(tickConfig?.opt("y"))
            ?: niceTicks(viewport.minY, viewport.maxY, max(3, (viewport.height / 70.0).roundToInt()))

        if (tickValue != false && drawAxes) {
            // At most 20 ticks are used per axis. An x tick is skipped within 12 units of the left
            // edge or 28 of the right, the region where the arrow head and axis name sit.
            xTicks.take(20).forEach { value ->
                val x = viewport.mapX(value)
                if (horizontalAxisVisible && x > 12f && x < (viewport.width - 28f)) {
                    if (drawTickMarks) {
                        ticks.add(SceneLine(Vec2(x, originY - 4f), Vec2(x, originY + 4f), axisColor, 1.2f))
                    }
                    if (showTickLabels) {
                        // The label sits 18 units below the axis, clamped to stay between 14 units
                        // from the top and 8 from the bottom.
                        sceneLabels.add(SceneLabel(tickText(value), Vec2(x, min(viewport.height - 8f, max(14f, originY + 18f))), axisColor, LabelKind.TICK_X, false))
                    }
                }
            }
            yTicks.take(20).forEach { value ->
                val y = viewport.mapY(value)
                // A y value within 1e-12 of zero gets no tick or label. Only y ticks between 28
                // units from the top and 12 from the bottom are drawn.
                if (drawYAxis && verticalAxisVisible && abs(value) >= 1e-12) {
                    if (y > 28f && y < (viewport.height - 12f)) {
                        if (drawTickMarks) {
                            ticks.add(SceneLine(Vec2(originX - 4f, y), Vec2(originX + 4f, y), axisColor, 1.2f))
                        }
                        if (showTickLabels) {
                            // The label goes 9 units left of the axis and 4 units lower, with its
                            // x clamped to between 24 and width minus 16.
                            sceneLabels.add(SceneLabel(tickText(value), Vec2(max(24f, min(viewport.width - 16f, originX - 9f)), y + 4f), axisColor, LabelKind.TICK_Y, false))
                        }
                    }
                }
            }
        }
        // Short hatch marks across the middle of a segment, spaced along its direction
        tickRequests.forEach { mark ->
            val from = viewport.map(mark.a)
            val to = viewport.map(mark.b)
            // Segments shorter than 0.01 on screen are skipped, because the direction would divide
            // by a near-zero length.
            val sourceLength = hypot(to.x - from.x, to.y - from.y)
            if (sourceLength >= 0.01f) {
                val dx = (to.x - from.x) / sourceLength
                val dy = (to.y - from.y) / sourceLength
                val midX = (from.x + to.x) / 2f
                val midY = (from.y + to.y) / 2f
                repeat(mark.count) { index ->
                    val offset = (index - (mark.count - 1) / 2f) * 5f
                    val centerX = midX + dx * offset
                    val centerY = midY + dy * offset
                    // Each mark runs 5 units either side of its center along the normal (-dy, dx),
                    // so it crosses the segment at right angles.
                    ticks.add(
                        SceneLine(
                            Vec2(centerX - dy * 5f, centerY + dx * 5f),
                            Vec2(centerX + dy * 5f, centerY - dx * 5f),
                            mark.color,
                            1.5f,
                        ),
                    )
                }
            }
        }
        // axisNames:false turns the names off. An object supplies custom names, where a missing or
        // non-string entry becomes blank and is skipped. Any other value, including no key at all,
        // gives "x" and "y".
        if (drawAxes && spec.opt("axisNames") != false) {
            val names = spec.opt("axisNames")
            val xName: String
            val yName: String
            if (names is JSONObject) {
                xName = names.opt("x") as? String ?: ""
                yName = names.opt("y") as? String ?: ""
            } else {
                xName = "x"
                yName = "y"
            }
            if (horizontalAxisVisible && xName.isNotBlank()) {
                // The x name sits 10 units in from the right edge on the axis line. The y name
                // sits 6 units right of the vertical axis, 10 from the top.
                sceneLabels.add(SceneLabel(diagramLabel(xName), Vec2(viewport.width - 10f, originY), axisColor, LabelKind.AXIS_X, false))
            }
            if (drawYAxis && verticalAxisVisible && yName.isNotBlank()) {
                sceneLabels.add(SceneLabel(diagramLabel(yName), Vec2(originX + 6f, 10f), axisColor, LabelKind.AXIS_Y, false))
            }
        }
        return Scene(viewport.width, viewport.height, scenePolylines, grids, axes, arrows, ticks, sceneLabels, dots)
            .takeUnless(Scene::isEmpty)
    }

    /**
     * A value that fails to resolve is skipped, so it never becomes a dot or a bounds entry.
     * Label, hide, fixed and color are read only when the value is a JSONObject; other values get
     * null or false.
     */
    private fun readPoints() {
        val source = pointsObject ?: return
        source.keys().forEach { name ->
            val value = source.opt(name)
            val point = resolvePoint(value, source, 0) ?: return@forEach
            val pointObject = value as? JSONObject
            resolved[name] = ResolvedPoint(
                at = point,
                label = pointObject?.opt("label") as? String,
                hide = pointObject?.opt("hide") as? Boolean ?: false,
                fixed = pointObject?.opt("fixed") as? Boolean ?: false,
                color = pointObject?.opt("color") as? String,
            )
        }
    }

    // Cabinet projection: the y axis recedes at CABINET_ANGLE with half length
    private fun project(at: List<Double>): Vec2 {
        // The first two coordinates are used whenever the diagram is 2D or the point has fewer
        // than three. Either way, at needs at least two entries.
        if (has3d && at.size >= 3) {
            return Vec2(
                (at[0] + at[1] * 0.5 * cos(CABINET_ANGLE)).toFloat(),
                (at[2] + at[1] * 0.5 * sin(CABINET_ANGLE)).toFloat(),
            )
        }
        return Vec2(at[0].toFloat(), at[1].toFloat())
    }

    /**
     * Returns the projected position, or null when resolvePoint cannot resolve the reference.
     * Every item branch treats that null as a reason to drop the item.
     */
    private fun resolve(reference: Any?): Vec2? = resolvePoint(reference, pointsObject, 0)?.let(::project)

    /**
     * Only the presence of a pyramid, prism or solid key is checked. An invalid solid that draws
     * nothing still makes the diagram non-flat.
     */
    private fun containsSolid(): Boolean {
        val itemArray = spec.optJSONArray("items") ?: return false
        for (index in 0 until itemArray.length()) {
            val item = itemArray.opt(index) as? JSONObject ?: continue
            if (item.has("pyramid") || item.has("prism") || item.has("solid")) return true
        }
        return false
    }

    private fun readItems() {
        val array = spec.optJSONArray("items") ?: return
        repeat(array.length()) { index ->
            (array.opt(index) as? JSONObject)?.let(::readItem)
        }
    }

    /**
     * Exactly one kind is drawn per item, the first match in this order: line ops, bezier, poly,
     * circle, arc ops, rect, pyramid, prism, solid, text. Any branch that meets an unresolvable
     * reference or too few entries returns and adds nothing.
     */
    private fun readItem(item: JSONObject) {
        val color = safeColor(item.opt("color"), palette.textSecondary)
        val widthValue = numberOrNull(item.opt("w"))
        // Width is clamped to 0.5..8 and defaults to 2. A vector with no width of its own uses 2.5
        // instead.
        val width = widthValue?.toFloat()?.coerceIn(0.5f, 8f) ?: 2f
        val dash = item.optBoolean("dash", false)
        val fill = item.optBoolean("fill", false)
        val fixed = item.optBoolean("fixed", false)
        val label = item.opt("label")

        // The first name from LINE_OPS whose value is an array picks the line kind. The kind is
        // stored on the shape so mapShape can clip it.
        val lineOperation = LINE_OPS.firstOrNull { item.opt(it) is JSONArray }
        if (lineOperation != null) {
            val pair = item.optJSONArray(lineOperation) ?: return
            if (pair.length() < 2) return
            val from = resolve(pair.opt(0)) ?: return
            val to = resolve(pair.opt(1)) ?: return
            val strokeWidth = if (lineOperation == "vec" && widthValue == null) 2.5f else width
            shapes.add(
                WorldShape(
                    points = listOf(from, to),
                    kind = lineOperation,
                    color = color,
                    width = strokeWidth,
                    dash = dash,
                    arrow = lineOperation == "vec",
                    fill = false,
                ),
            )
            bounds.add(from)
            bounds.add(to)
            // Line labels anchor at the segment's midpoint. Blank label text is dropped later in
            // build.
            worldLabels.add(WorldLabel(labelText(label), midpoint(from, to), color, LabelKind.ITEM, false))
            if (lineOperation == "seg") {
                // Hatch marks apply only to "seg" items with a tick count from 1 to 3. Other
                // counts are ignored.
                numberOrNull(item.opt("tick"))?.toInt()?.takeIf { it in 1..3 }?.let { count ->
                    tickRequests.add(TickRequest(from, to, count, color))
                }
            }
            return
        }

        item.opt("bezier").let { value ->
            val definition = value as? JSONArray
            if (definition != null) {
                val length = definition.length()
                // A valid length is 3k+1 for k from 1 to 64. Example: 7 control points give 2
                // cubic pieces, and 193 gives 64.
                if (length < 4 || length > 193 || ((length - 1) % 3) != 0) return
                val controlPoints = ArrayList<Vec2>(length)
                for (index in 0 until length) {
                    controlPoints.add(resolve(definition.opt(index)) ?: return)
                }
                // Control points enter bounds, not just the sampled curve, so the view also covers
                // handles lying off the curve.
                bounds.addAll(controlPoints)
                val start = controlPoints[0]
                val path = ArrayList<Vec2>()
                path.add(start)
                var index = 1
                // Consecutive pieces share an endpoint, since index moves by 3. With 7 points the
                // pieces use points 0–3 and then 3–6.
                while (index + 2 < controlPoints.size) {
                    appendCubic(path, controlPoints[index - 1], controlPoints[index], controlPoints[index + 1], controlPoints[index + 2])
                    index += 3
                }
                shapes.add(WorldShape(points = path, color = color, width = width, dash = dash, arrow = false, fill = false))
                worldLabels.add(WorldLabel(labelText(label), start, color, LabelKind.ITEM, false))
                return
            }
        }

        item.opt("poly").let { value ->
            val definition = value as? JSONArray
            if (definition != null) {
                // A polygon needs at least three vertices. Its label anchors at the midpoint of
                // the first edge.
                if (definition.length() < 3) return
                val polygon = ArrayList<Vec2>(definition.length())
                for (index in 0 until definition.length()) {
                    polygon.add(resolve(definition.opt(index)) ?: return)
                }
                shapes.add(WorldShape(points = polygon, closed = true, color = color, width = width, dash = dash, arrow = false, fill = fill))
                bounds.addAll(polygon)
                worldLabels.add(WorldLabel(labelText(label), midpoint(polygon[0], polygon[1]), color, LabelKind.ITEM, false))
                return
            }
        }

        item.opt("circle").let { value ->
            val definition = value as? JSONArray
            if (definition != null) {
                if (definition.length() < 2) return
                val center = resolve(definition.opt(0)) ?: return
                val radiusSource = definition.opt(1)
                // The radius is either a number in world units or the distance from the center to
                // a second point, measured after projection.
                val radius = when (radiusSource) {
                    is Number -> numberOrNull(radiusSource)
                    else -> resolve(radiusSource)?.let { hypot((it.x - center.x).toDouble(), (it.y - center.y).toDouble()).toFloat().toDouble() }
                } ?: return
                // Non-finite, zero, negative and MAX_COORDINATE-or-larger radii drop the circle.
                if (!radius.isFinite() || radius <= 0.0 || radius >= MAX_COORDINATE) return
                shapes.add(WorldShape(circle = WorldCircle(center, radius), color = color, width = width, dash = dash, arrow = false, fill = false))
                // The two opposite corners of the circle's bounding square go into bounds.
                bounds.add(Vec2((center.x - radius).toFloat(), (center.y - radius).toFloat()))
                bounds.add(Vec2((center.x + radius).toFloat(), (center.y + radius).toFloat()))
                worldLabels.add(WorldLabel(labelText(label), Vec2((center.x + radius).toFloat(), center.y), color, LabelKind.ITEM, false))
                return
            }
        }

        // For "arc" the order is [center, first, second]. For the other ARC_OPS names the vertex
        // is in the middle: [first, vertex, second].
        ARC_OPS.firstOrNull { item.opt(it) is JSONArray }?.let { operation ->
            val definition = item.optJSONArray(operation) ?: return
            if (definition.length() < 3) return
            val center = resolve(definition.opt(if (operation == "arc") 0 else 1)) ?: return
            val first = resolve(definition.opt(if (operation == "arc") 1 else 0)) ?: return
            val second = resolve(definition.opt(2)) ?: return
            val radiusFirst = hypot((first.x - center.x).toDouble(), (first.y - center.y).toDouble()).toFloat()
            val radiusSecond = hypot((second.x - center.x).toDouble(), (second.y - center.y).toDouble()).toFloat()
            // If either point nearly coincides with the center, its angle is undefined, so the
            // item is dropped.
            if (minOf(radiusFirst, radiusSecond) < 1e-4f) return
            val startAngle = atan2((first.y - center.y).toDouble(), (first.x - center.x).toDouble()).toFloat()
            val endAngle = atan2((second.y - center.y).toDouble(), (second.x - center.x).toDouble()).toFloat()
            // These loops bring the sweep into (-π, π]. Example: start 170° and end -170° give
            // -340°, which becomes +20°.
            var sweep = endAngle - startAngle
            while (sweep <= -PI.toFloat()) sweep += TWO_PI
            while (sweep > PI.toFloat()) sweep -= TWO_PI
            // An arc always runs with a positive sweep in (0, 2π]. Example: start 90° and end 0°
            // give -90°, which becomes 270°.
            if (operation == "arc" && sweep <= 0f) sweep += TWO_PI
            // An angle marker's radius is 20% of the shorter leg. Example: legs 5 and 3 give 0.6.
            val radius = if (operation == "arc") radiusFirst else minOf(radiusFirst, radiusSecond) * 0.2f
            // The right-angle marker is a three-point path from the first leg to the corner at
            // leg1 plus the second direction, then to the second leg. It forms a square only when
            // the legs are perpendicular.
            if (operation == "right") {
                val leg1 = Vec2(
                    center.x + (first.x - center.x) / radiusFirst * radius,
                    center.y + (first.y - center.y) / radiusFirst * radius,
                )
                val corner = Vec2(
                    leg1.x + (second.x - center.x) / radiusSecond * radius,
                    leg1.y + (second.y - center.y) / radiusSecond * radius,
                )
                val leg2 = Vec2(
                    center.x + (second.x - center.x) / radiusSecond * radius,
                    center.y + (second.y - center.y) / radiusSecond * radius,
                )
                val path = listOf(leg1, corner, leg2)
                shapes.add(WorldShape(points = path, color = color, width = width, dash = dash, arrow = false, fill = false))
                bounds.addAll(path)
            } else {
                val path = sampleArc(center, radius, startAngle, sweep)
                shapes.add(WorldShape(points = path, color = color, width = width, dash = dash, arrow = false, fill = false))
                bounds.addAll(path)
            }
            // The label sits on the marker's radius at the middle of the sweep.
            val middle = startAngle + sweep / 2f
            val labelAnchor = Vec2(
                (center.x + cos(middle.toDouble()).toFloat() * radius),
                (center.y + radius * sin(middle.toDouble()).toFloat()),
            )
            worldLabels.add(WorldLabel(labelText(label), labelAnchor, color, LabelKind.ITEM, false))
            return
        }

        item.opt("rect").let { value ->
            val definition = value as? JSONArray
            if (definition != null) {
                // The array is [center, width, height, angleDegrees]. Width and height are world
                // units measured from the already projected center.
                if (definition.length() < 4) return
                val center = resolve(definition.opt(0)) ?: return
                val widthAmount = numberOrNull(definition.opt(1)) ?: return
                val heightAmount = numberOrNull(definition.opt(2)) ?: return
                val angle = numberOrNull(definition.opt(3)) ?: return
                val radians = Math.toRadians(angle)
                val directionX = cos(radians)
                val directionY = sin(radians)
                val halfWidth = widthAmount / 2.0
                val halfHeight = heightAmount / 2.0
                // Corners are listed in order around the rectangle, so the closed path has no
                // crossing edges. The label anchors at the midpoint of the first edge.
                val path = listOf(
                    rectCorner(center, -halfWidth, -halfHeight, directionX, directionY),
                    rectCorner(center, halfWidth, -halfHeight, directionX, directionY),
                    rectCorner(center, halfWidth, halfHeight, directionX, directionY),
                    rectCorner(center, -halfWidth, halfHeight, directionX, directionY),
                )
                shapes.add(WorldShape(points = path, closed = true, color = color, width = width, dash = dash, arrow = false, fill = fill))
                bounds.addAll(path)
                worldLabels.add(WorldLabel(labelText(label), midpoint(path[0], path[1]), color, LabelKind.ITEM, false))
                return
            }
        }

        // A pyramid draws the base outline plus one edge from each base vertex to the apex. Unlike
        // the 2D kinds, it adds a label only when the item has a label value.
        item.optJSONObject("pyramid")?.let { pyramid ->
            val baseArray = pyramid.optJSONArray("base") ?: return
            if (baseArray.length() < 3) return
            val base = ArrayList<Vec2>(baseArray.length())
            for (index in 0 until baseArray.length()) {
                base.add(resolve(baseArray.opt(index)) ?: return)
            }
            val apex = resolve(pyramid.opt("apex")) ?: return
            addSolidPolygon(base, color, width, dash, fill = false)
            base.forEach { point -> shapes.add(WorldShape(points = listOf(point, apex), color = color, width = width, dash = dash, arrow = false, fill = false)) }
            bounds.add(apex)
            label?.let { worldLabels.add(WorldLabel(labelText(it), base[0], color, LabelKind.ITEM, false)) }
            return
        }

        item.optJSONObject("prism")?.let { prism ->
            val bottomArray = prism.optJSONArray("bottom") ?: return
            val topArray = prism.optJSONArray("top") ?: return
            // The top and bottom must have the same vertex count, at least three, so that index i
            // of each can be joined by a lateral edge.
            if (bottomArray.length() < 3 || bottomArray.length() != topArray.length()) return
            val bottom = ArrayList<Vec2>(bottomArray.length())
            val top = ArrayList<Vec2>(topArray.length())
            for (index in 0 until bottomArray.length()) {
                bottom.add(resolve(bottomArray.opt(index)) ?: return)
                top.add(resolve(topArray.opt(index)) ?: return)
            }
            addSolidPolygon(bottom, color, width, dash, fill = false)
            addSolidPolygon(top, color, width, dash, fill = false)
            bottom.indices.forEach { index ->
                shapes.add(WorldShape(points = listOf(bottom[index], top[index]), color = color, width = width, dash = dash, arrow = false, fill = false))
            }
            label?.let { worldLabels.add(WorldLabel(labelText(it), bottom[0], color, LabelKind.ITEM, false)) }
            return
        }

        // Each face is drawn as its own closed polygon, and faces that are not arrays or have
        // fewer than three entries are skipped. An unresolvable vertex returns from readItem,
        // which keeps faces already added but adds no label.
        item.optJSONArray("solid")?.let { faces ->
            repeat(faces.length()) { faceIndex ->
                val faceArray = faces.optJSONArray(faceIndex) ?: return@repeat
                if (faceArray.length() < 3) return@repeat
                val polygon = ArrayList<Vec2>(faceArray.length())
                for (index in 0 until faceArray.length()) {
                    polygon.add(resolve(faceArray.opt(index)) ?: return)
                }
                addSolidPolygon(polygon, color, width, dash, fill)
            }
            label?.let {
                // The label anchors at the first vertex of the first face.
                val anchor = resolve(faces.optJSONArray(0)?.opt(0)) ?: return
                worldLabels.add(WorldLabel(labelText(it), anchor, color, LabelKind.ITEM, false))
            }
            return
        }

        item.opt("text").let { value ->
            val text = value as? String ?: return
            // The anchor counts toward bounds even when the text is blank. Only text items pass
            // the item's fixed flag through.
            val anchor = resolve(item.opt("at")) ?: return
            bounds.add(anchor)
            if (text.isNotBlank()) {
                worldLabels.add(WorldLabel(text, anchor, color, LabelKind.TEXT, fixed))
            }
        }
    }

    private fun addSolidPolygon(points: List<Vec2>, color: Color, width: Float, dash: Boolean, fill: Boolean) {
        // Polygons with fewer than three points add neither a shape nor bounds.
        if (points.size < 3) return
        shapes.add(WorldShape(points = points, closed = true, color = color, width = width, dash = dash, arrow = false, fill = fill))
        bounds.addAll(points)
    }

    /**
     * The width is always DESIGN_WIDTH, and the height follows the fitted aspect ratio, clamped to
     * 220..640. Example: spans 10 by 5 give a height of half the width, if that lands inside the
     * clamp.
     */
    private fun createViewport(fitted: Bounds, equal: Boolean, grid: GridSpec?): Viewport {
        var spanX = fitted.x1 - fitted.x0
        var spanY = fitted.y1 - fitted.y0
        // A zero, negative or non-finite span becomes 1, so a single point or empty bounds still
        // gives a usable unit view.
        if (!spanX.isFinite() || spanX <= 1e-9) spanX = 1.0
        if (!spanY.isFinite() || spanY <= 1e-9) spanY = 1.0
        val baseWidth = DESIGN_WIDTH
        var baseHeight = spanY * baseWidth / spanX
        if (grid != null && !equal) {
            // With a grid and unequal scaling, the height comes from cell counts rather than world
            // spans, so each grid cell is as tall as it is wide.
            baseHeight = spanY / grid.stepY * baseWidth / (spanX / grid.stepX)
        }
        val gridHeight = (if (baseHeight.isFinite() && baseHeight > 0.0) baseHeight else 320.0)
            .coerceIn(220.0, 640.0)
        val scale = minOf(baseWidth / spanX, gridHeight / spanY)
        // Clamping the height can break the ratio. Equal mode then re-centers the bounds and
        // widens the short axis so one world unit has the same length on x and y.
        val adjustedBounds = if (equal && scale.isFinite() && scale > 0.0) {
            val centerX = (fitted.x0 + fitted.x1) / 2.0
            val centerY = (fitted.y0 + fitted.y1) / 2.0
            val halfX = baseWidth / scale / 2.0
            val halfY = gridHeight / scale / 2.0
            Bounds(centerX - halfX, centerX + halfX, centerY - halfY, centerY + halfY)
        } else {
            fitted
        }
        return Viewport(
            width = baseWidth.toFloat(),
            height = gridHeight.toFloat(),
            minX = adjustedBounds.x0,
            maxX = adjustedBounds.x1,
            minY = adjustedBounds.y0,
            maxY = adjustedBounds.y1,
        )
    }

    /**
     * Circles map to per-axis radii, which differ when x and y scales differ. Only shapes carrying
     * a line kind are clipped, and clipLine receives that kind along with the view bounds.
     */
    private fun mapShape(shape: WorldShape, viewport: Viewport): SceneShape? {
        val circle = shape.circle
        if (circle != null) {
            return SceneShape(
                circle = SceneCircle(
                    center = viewport.map(circle.center),
                    radiusX = (circle.radius * viewport.scaleX).coerceIn(0.0, MAX_DESIGN_COORDINATE).toFloat(),
                    radiusY = (circle.radius * viewport.scaleY).coerceIn(0.0, MAX_DESIGN_COORDINATE).toFloat(),
                ),
                color = shape.color,
                width = shape.width,
                dash = shape.dash,
                arrow = false,
                fill = null,
            )
        }
        var worldPoints = shape.points
        val kind = shape.kind
        if (kind != null && worldPoints.size >= 2) {
            val view = Bounds(viewport.minX, viewport.maxX, viewport.minY, viewport.maxY)
            val clipped = clipLine(worldPoints[0], worldPoints[1], view, kind) ?: return null
            worldPoints = listOf(clipped.first, clipped.second)
        }
        return SceneShape(
            points = worldPoints.map(viewport::map),
            closed = shape.closed,
            color = shape.color,
            width = shape.width,
            dash = shape.dash,
            arrow = shape.arrow,
            fill = if (shape.fill) shape.color.copy(alpha = 0.20f) else null,
        )
    }

    /**
     * An explicit grid is limited to where its bounds overlap the view. top comes from the larger
     * y, so top > bottom, like left > right, marks an empty overlap.
     */
    private fun addGrid(target: MutableList<SceneLine>, viewport: Viewport, grid: GridSpec?) {
        val color = palette.textMuted.copy(alpha = 0.22f)
        if (grid != null) {
            val left = viewport.mapX(max(viewport.minX, grid.bounds.x0))
            val right = viewport.mapX(min(viewport.maxX, grid.bounds.x1))
            val top = viewport.mapY(min(viewport.maxY, grid.bounds.y1))
            val bottom = viewport.mapY(max(viewport.minY, grid.bounds.y0))
            if (left > right || top > bottom) return
            repeat(grid.countX) { index ->
                val x = grid.bounds.x0 + index * grid.stepX
                // Lines just outside the view, within DIAGRAM_EPS, are kept, so rounding does not
                // drop a line on the edge.
                if (x < viewport.minX - DIAGRAM_EPS || x > viewport.maxX + DIAGRAM_EPS) return@repeat
                val screenX = viewport.mapX(x)
                target.add(SceneLine(Vec2(screenX, top), Vec2(screenX, bottom), color, 1f))
            }
            repeat(grid.countY) { index ->
                val y = grid.bounds.y0 + index * grid.stepY
                if (y < viewport.minY - DIAGRAM_EPS || y > viewport.maxY + DIAGRAM_EPS) return@repeat
                val screenY = viewport.mapY(y)
                target.add(SceneLine(Vec2(left, screenY), Vec2(right, screenY), color, 1f))
            }
            return
        }
        // Without a grid spec, lines follow the same nice-tick targets as the automatic axis
        // ticks, so both line up when no explicit tick lists are given.
        niceTicks(viewport.minX, viewport.maxX, 8).forEach { value ->
            val x = viewport.mapX(value)
            target.add(SceneLine(Vec2(x, 0f), Vec2(x, viewport.height), color, 1f))
        }
        val expectedY = max(3, (viewport.height / 70.0).roundToInt())
        niceTicks(viewport.minY, viewport.maxY, expectedY).forEach { value ->
            val y = viewport.mapY(value)
            target.add(SceneLine(Vec2(0f, y), Vec2(viewport.width, y), color, 1f))
        }
    }
}
