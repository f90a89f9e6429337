/*
 * Lays out a MathNode tree as a MathBox: a width, height and depth plus a flat list of glyph, rule
 * and line items placed relative to the box origin on the baseline. layout starts from a display
 * or text context. layoutNode sends each node kind to its own routine. Each routine lays out its
 * children recursively in a derived Ctx (style plus cramped flag), moves their items into place
 * with shiftItems, and returns the extents, an italic correction and an atom kind for the parent
 * to use. Rows space atoms from the SPACING table. Fractions, radicals, scripts, delimiters,
 * accents, matrices and negations add offsets and extra rules, glyphs or lines. Glyph extents come
 * from MathMetrics at baseSizePx times the style's size factor.
 */
package ai.branoza.chat.ui.math

import kotlin.math.max

/**
 * TeX-style layout of [MathNode] trees into positioned [MathItem]s.
 *
 * y = 0 is the baseline and negative y lies above it. Font-independent dimensions are
 * expressed in em and multiplied by the current style size, which derives from [baseSizePx].
 */
internal class MathLayoutEngine(
    private val metrics: MathMetrics,
    private val baseSizePx: Float,
    private val display: Boolean,
) {
    /**
     * Root context: display style for block equations and text style otherwise, and never cramped.
     */
    private val baseCtx = Ctx(if (display) MathStyle.DISPLAY else MathStyle.TEXT)

    /**
     * Starts at depth 0 with no style face, so each node's own face applies until a MathStyled
     * node supplies one.
     */
    fun layout(node: MathNode): MathBox = layoutNode(node, baseCtx, null, 0)

    /**
     * Immutable context. A style or cramping change always builds a new Ctx, so a child can never
     * alter its parent's context.
     */
    private class Ctx(val style: MathStyle, val cramped: Boolean = false)

    /**
     * Pixel size for a context; every em parameter is multiplied by it. For example, a 20px base
     * with a style factor of 0.7 gives 14px.
     */
    private fun sizeOf(ctx: Ctx): Float = baseSizePx * ctx.style.sizeFactor

    /**
     * Script style for sub- and superscripts. Display and text drop to script; script and
     * scriptscript drop to scriptscript. The cramped flag is carried over.
     */
    private fun scriptCtx(ctx: Ctx): Ctx =
        Ctx(
            when (ctx.style) {
                MathStyle.DISPLAY, MathStyle.TEXT -> MathStyle.SCRIPT
                else -> MathStyle.SCRIPTSCRIPT
            },
            ctx.cramped,
        )

    /**
     * One step smaller, used for numerators and denominators. Unlike scriptCtx, display drops only
     * to text, and scriptscript is the floor.
     */
    private fun smaller(ctx: Ctx): MathStyle =
        when (ctx.style) {
            MathStyle.DISPLAY -> MathStyle.TEXT
            MathStyle.TEXT -> MathStyle.SCRIPT
            MathStyle.SCRIPT, MathStyle.SCRIPTSCRIPT -> MathStyle.SCRIPTSCRIPT
        }

    private fun layoutNode(
        node: MathNode,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        // Every recursive call passes depth + 1, so nesting past MAX_LAYOUT_DEPTH lays out as an
        // empty box instead of recursing further.
        if (depth > MAX_LAYOUT_DEPTH) return MathBox(0f, 0f, 0f, emptyList())
        return when (node) {
            // StyleSwitch only takes effect when an enclosing layoutRow picks it up.
            is MathRow -> layoutRow(node.children, ctx, face, depth)
            is MathSymbol -> layoutSymbol(node, ctx, face)
            is MathText -> layoutTextNode(node.text, node.face, ctx, face)
            is MathSpace -> MathBox(node.widthEm * sizeOf(ctx), 0f, 0f, emptyList())
            is MathFraction -> layoutFraction(node, ctx, face, depth)
            is MathSqrt -> layoutSqrt(node, ctx, face, depth)
            is MathScripts -> layoutScripts(node, ctx, face, depth)
            is MathDelimited -> layoutDelimited(node, ctx, face, depth)
            is MathAccent -> layoutAccent(node, ctx, face, depth)
            is MathStyled -> layoutNode(node.body, ctx, node.face, depth + 1)
            is MathOperatorName -> layoutOperatorName(node, ctx, face, depth)
            is MathBigOp -> layoutBigOpBase(node, ctx)
            is MathMatrix -> layoutMatrix(node, ctx, face, depth)
            is MathNegation -> layoutNegation(node, ctx, face, depth)
            is MathStyleSwitch -> MathBox(0f, 0f, 0f, emptyList())
        }
    }

    // ── Rows: inter-atom spacing and style switches ──────────────────────

    private fun layoutRow(
        children: List<MathNode>,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        // The row is built left to right. pen is the running x, height and descent keep the
        // maximum over the children, and prevKind drives the spacing before the next atom.
        val items = ArrayList<MathItem>()
        var pen = 0f
        var height = 0f
        var descent = 0f
        var lastItalic = 0f
        var prevKind: AtomKind? = null
        // cur starts as the caller's context. A MathStyleSwitch replaces it for the rest of this
        // row only and keeps the cramped flag.
        var cur = ctx
        for (child in children) {
            if (child is MathStyleSwitch) {
                cur = Ctx(child.style, cur.cramped)
                continue
            }
            // A space advances the pen directly and leaves prevKind unchanged, so the next atom is
            // still spaced against the atom before the space.
            if (child is MathSpace) {
                pen += child.widthEm * sizeOf(cur)
                continue
            }
            val box = layoutNode(child, cur, face, depth + 1)
            // The normalised kind is used both for the spacing lookup and as the next prevKind, so
            // a demoted BIN acts as ORD on both sides.
            val kind = normalizeKind(box.kind, prevKind)
            // No spacing is added before the first atom. Example: an ORD followed by a REL at 18px
            // adds 5 * 18 / 18 = 5px.
            prevKind?.let { pen += atomSpacing(it, kind, sizeOf(cur)) }
            // Child items are relative to the child's own origin. Shifting them by pen places them
            // in the row, on the row's baseline.
            items += shiftItems(box.items, pen, 0f)
            pen += box.width
            height = maxOf(height, box.height)
            descent = maxOf(descent, box.depth)
            // The row's italic correction is that of its last child.
            lastItalic = box.italicCorrection
            prevKind = kind
        }
        // The width is clamped at zero so the row never reports a negative width, even if the pen
        // has moved left of its start.
        return MathBox(maxOf(0f, pen), height, descent, items, lastItalic)
    }

    /** A binary atom at the start of a row or after a bin/rel/open/punct/op atom is
     *  treated as an ordinary (unary '+' and '-'). */
    private fun normalizeKind(
        kind: AtomKind,
        prev: AtomKind?,
    ): AtomKind {
        // Only BIN atoms are ever rewritten.
        if (kind != AtomKind.BIN) return kind
        // Example: in "-x" the minus comes first (prev is null), so it becomes ORD and gets no
        // binary spacing. In "a-b" prev is ORD, so the minus stays BIN and gets 4mu on each side.
        return when (prev) {
            null, AtomKind.BIN, AtomKind.REL, AtomKind.OPEN, AtomKind.PUNCT, AtomKind.OP -> AtomKind.ORD
            else -> AtomKind.BIN
        }
    }

    /**
     * The table is indexed by ordinal. It therefore relies on AtomKind declaring exactly the eight
     * kinds in the order listed above SPACING.
     */
    private fun atomSpacing(
        left: AtomKind,
        right: AtomKind,
        size: Float,
    ): Float = SPACING[left.ordinal][right.ordinal] * size / 18f // spacing table is in mu (1em=18mu)

    // ── Atoms: symbols and ordinary text ─────────────────────────────────

    private fun layoutSymbol(
        node: MathSymbol,
        ctx: Ctx,
        styleFace: MathFontFace?,
    ): MathBox {
        val size = sizeOf(ctx)
        // A style face replaces the symbol's own face only when the style face has a glyph for
        // this text; otherwise the symbol keeps its own face.
        val face = resolveFace(node.face, styleFace, node.text)
        // Bounds are ink extents measured from the pen at the baseline, with negative top above
        // it, which matches the engine's y convention.
        val bounds = metrics.bounds(node.text, face, size)
        val advance = max(0f, metrics.advance(node.text, face, size))
        // italic correction derived from the ink bounds, never negative
        val correction = max(0f, bounds.right - bounds.width)
        // Height and depth are clamped at zero, so a glyph lying entirely below the baseline
        // reports height 0. The glyph is drawn at the origin; callers position it.
        return MathBox(
            width = advance,
            height = max(0f, -bounds.top),
            depth = max(0f, bounds.bottom),
            items = listOf(MathItem.GlyphItem(node.text, face, size, 0f, 0f)),
            italicCorrection = correction,
            kind = node.kind,
        )
    }

    /**
     * Skips the glyph lookup when there is no style face or it equals the node's own face. A style
     * face is used only if the metrics report a glyph for the whole text.
     */
    private fun resolveFace(
        own: MathFontFace,
        styleFace: MathFontFace?,
        text: String,
    ): MathFontFace =
        if (styleFace != null && styleFace != own && metrics.hasGlyph(text, styleFace)) styleFace else own

    // ── Upright text: per-character coverage runs ────────────────────────

    private fun layoutTextNode(
        text: String,
        own: MathFontFace,
        ctx: Ctx,
        styleFace: MathFontFace?,
    ): MathBox {
        // Empty text returns before any metric lookup.
        if (text.isEmpty()) return MathBox(0f, 0f, 0f, emptyList())
        val size = sizeOf(ctx)
        val items = ArrayList<MathItem>()
        var pen = 0f
        var height = 0f
        var descent = 0f
        // Here a style face wins unconditionally as the requested face. Characters it does not
        // cover still fall back run by run in textRuns.
        for (run in textRuns(text, styleFace ?: own)) {
            val bounds = metrics.bounds(run.text, run.face, size)
            val advance = metrics.advance(run.text, run.face, size)
            // A run with no advance emits no item, but its bounds still count toward height and
            // depth.
            if (advance > 0f) items += MathItem.GlyphItem(run.text, run.face, size, pen, 0f)
            pen += advance
            height = maxOf(height, -bounds.top)
            descent = maxOf(descent, bounds.bottom)
        }
        // Unlike layoutSymbol, the advance is not clamped and no italic correction or kind is
        // passed.
        return MathBox(pen, height, descent, items)
    }

    /**
     * A maximal slice of the text that is drawn in a single face.
     */
    private class TextRun(val text: String, val face: MathFontFace)

    /**
     * Chunks `text` into runs of consecutive characters that resolve to the same font face:
     * characters covered by the requested face keep it, all others fall back to SystemSerif.
     * A new run starts on every face change.
     */
    private fun textRuns(
        text: String,
        initialFace: MathFontFace,
    ): List<TextRun> {
        val fallback = MathFontFace.SYSTEM_SERIF
        /**
         * The system serif faces are treated as covering every character, so the whole text
         * becomes one run without any per-character checks.
         */
        if (initialFace == MathFontFace.SYSTEM_SERIF || initialFace == MathFontFace.SYSTEM_SERIF_BOLD) {
            return listOf(TextRun(text, initialFace))
        }
        val runs = ArrayList<TextRun>()
        val sb = StringBuilder()
        /**
         * activeFace starts at the requested face, so if the first character falls back, the
         * builder is still empty and no empty run is emitted.
         */
        var activeFace = initialFace
        for (ch in text) {
            // Coverage is always tested against initialFace, so runs alternate between exactly two
            // faces. A non-BMP character arrives as two surrogate Chars. Both are at least 0x0370
            // and uncovered, so they fall back together and stay in one run.
            val resolved = if (covers(initialFace, ch)) initialFace else fallback
            // Example: "aβb" in MAIN_REGULAR gives three runs. "a" stays in MAIN_REGULAR, "β" goes
            // to SYSTEM_SERIF (lowercase Greek is not covered), and "b" returns to MAIN_REGULAR.
            if (resolved != activeFace) {
                if (sb.isNotEmpty()) {
                    runs += TextRun(sb.toString(), activeFace)
                    sb.setLength(0)
                }
            }
            activeFace = resolved
            sb.append(ch)
        }
        /**
         * Flushes the final run. Non-empty text therefore always yields at least one run.
         */
        if (sb.isNotEmpty()) runs += TextRun(sb.toString(), activeFace)
        return runs
    }

    /**
     * AMS/Caligraphic/Script/Fraktur cover only Latin letters; the other faces cover the
     * range below U+0370 and uppercase Greek, and the math italic faces also lowercase Greek
     * and its variant forms.
     */
    private fun covers(
        face: MathFontFace,
        ch: Char,
    ): Boolean =
        when (face) {
            // Example: CALIGRAPHIC does not cover '1', which falls back. MAIN_REGULAR covers 'Ω'
            // but not 'ω'. MATH_ITALIC covers both.
            MathFontFace.AMS, MathFontFace.CALIGRAPHIC, MathFontFace.SCRIPT, MathFontFace.FRAKTUR,
            -> ch in 'A'..'Z' || ch in 'a'..'z'
            else ->
                ch.code < 0x0370 || ch in '\u0391'..'\u03a9' ||
                    (
                        (face == MathFontFace.MATH_ITALIC || face == MathFontFace.MATH_BOLD_ITALIC) &&
                            (ch in 'α'..'ω' || ch in 'ϑ'..'ϖ' || ch in 'ϰ'..'ϱ')
                    )
        }

    // ── Fractions ────────────────────────────────────────────────────────

    private fun layoutFraction(
        node: MathFraction,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        // A forced style replaces the current style for the whole fraction, including its rule and
        // shifts, and keeps the cramped flag.
        val frCtx = node.forcedStyle?.let { Ctx(it, ctx.cramped) } ?: ctx
        val size = sizeOf(frCtx)
        // The axis and rule thickness use the fraction's own size, not the smaller size of its
        // numerator and denominator.
        val axis = axisHeight(size)
        val rule = ruleThickness(size)

        // Both parts are set one style smaller. The numerator inherits the cramped flag, while the
        // denominator is always cramped.
        val numCtx = Ctx(smaller(frCtx), frCtx.cramped)
        val denCtx = Ctx(smaller(frCtx), true)
        val num = layoutNode(node.numerator, numCtx, face, depth + 1)
        val den = layoutNode(node.denominator, denCtx, face, depth + 1)
        val width = max(num.width, den.width)

        val display = frCtx.style == MathStyle.DISPLAY
        var shiftUp: Float
        var gap: Float
        var shiftDown: Float
        // Display style uses larger shifts. The minimum gap is 3 rules with a bar and 7 without;
        // in text style it is 1 rule with a bar and 3 without.
        if (display) {
            shiftUp = PARAM_NUM1 * size
            gap = (if (node.hasBar) 3f else 7f) * rule
            shiftDown = PARAM_DENOM1 * size
        } else {
            // In text style, a fraction without a bar raises its numerator more (NUM3) than one
            // with a bar (NUM2).
            shiftUp = (if (node.hasBar) PARAM_NUM2 else PARAM_NUM3) * size
            gap = if (node.hasBar) rule else 3f * rule
            shiftDown = PARAM_DENOM2 * size
        }
        // the node's extra gap widens the minimum clearance
        gap += node.extraGapEm * size
        // enforce minimum clearance between num descent and bar, den height and bar
        if (node.hasBar) {
            // numGap is the distance from the numerator's bottom (shiftUp - num.depth above the
            // baseline) to the bar's top edge (axis + rule/2). Example at 20px in text style:
            // shiftUp = 7.88, axis = 5, rule = 1. With num.depth = 4, numGap = 3.88 - 5.5 = -1.62,
            // so shiftUp grows by 2.62 to 10.5.
            val numGap = (shiftUp - num.depth) - (axis + rule / 2f)
            if (numGap < gap) shiftUp += gap - numGap
            // denGap is the distance from the bar's bottom edge (axis - rule/2) down to the
            // denominator's top (den.height - shiftDown above the baseline). Any shortfall lowers
            // the denominator.
            val denGap = (axis - rule / 2f) - (den.height - shiftDown)
            if (denGap < gap) shiftDown += gap - denGap
        } else {
            // Without a bar, the numerator bottom and the denominator top must be at least gap
            // apart, and the shortfall is split evenly. Example: a clearance of 1 with gap 3 gives
            // adj = -1. Both shifts grow by 1, and the clearance becomes 3.
            val adj = ((shiftUp - num.depth) - (den.height - shiftDown) - gap) * 0.5f
            if (adj < 0f) {
                shiftUp += -adj
                shiftDown += -adj
            }
        }

        val items = ArrayList<MathItem>(num.items.size + den.items.size + 1)
        // Each part is centred in the wider of the two. The numerator moves up (negative y) and
        // the denominator moves down.
        items += shiftItems(num.items, (width - num.width) / 2f, -shiftUp)
        items += shiftItems(den.items, (width - den.width) / 2f, shiftDown)
        if (node.hasBar) {
            // The bar is centred on the math axis: its top edge is axis + rule/2 above the
            // baseline.
            items += MathItem.RuleItem(0f, -axis - rule / 2f, width, rule)
        }
        // The INNER kind gives the fraction inner-atom spacing within rows.
        return MathBox(width, num.height + shiftUp, den.depth + shiftDown, items, kind = AtomKind.INNER)
    }

    // ── Radicals ─────────────────────────────────────────────────────────

    private fun layoutSqrt(
        node: MathSqrt,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        val size = sizeOf(ctx)
        // The radicand keeps the current style but is cramped.
        val bodyCtx = Ctx(ctx.style, true)
        val body = layoutNode(node.body, bodyCtx, face, depth + 1)
        // A body with no height and no depth still gets a radical one x-height tall.
        val contentH = if (body.height + body.depth > 0f) body.height else PARAM_X_HEIGHT * size
        val rule = ruleThickness(size)
        // Clearance above the content is one quarter of the x-height in display style, or of the
        // rule otherwise, plus one rule. Example at 20px in text style: rule = 1, so clearance =
        // 0.25 + 1 = 1.25.
        var clearance = (if (ctx.style == MathStyle.DISPLAY) PARAM_X_HEIGHT * size else rule) / 4f + rule
        val total = contentH + body.depth + clearance + rule

        // pick the smallest radical variant whose total height covers content + clearance + bar,
        // else stretch the largest found variant (capped)
        var radFace = MathFontFace.MAIN_REGULAR
        // The regular glyph is kept only when no size face has a radical glyph with positive
        // height. The loop replaces it whenever one does.
        var radBounds = metrics.bounds(RADICAL, radFace, size)
        var intrinsic = -radBounds.top + radBounds.bottom
        for (variant in SIZE_FACES) {
            if (!metrics.hasGlyph(RADICAL, variant)) continue
            val b = metrics.bounds(RADICAL, variant, size)
            val h = -b.top + b.bottom
            if (h <= 0f) continue
            radFace = variant
            radBounds = b
            intrinsic = h
            // Stops at the first variant at least total tall; otherwise the last usable variant
            // remains.
            if (h >= total) break
        }
        // Half of any excess glyph height goes into the gap above the content. Example: clearance
        // 1.25, content plus depth 10, glyph 14. The excess is 2.75, so clearance becomes (1.25 +
        // 14 - 10) / 2 = 2.625.
        if (intrinsic > contentH + body.depth + clearance) {
            clearance = (clearance + intrinsic - contentH - body.depth) / 2f
        }
        val sqrtScaleY: Float
        val sqrtScaleX: Float
        // Only a glyph shorter than total is stretched. The vertical stretch is capped at
        // MAX_SURD_SCALE, and the horizontal stretch is also capped by MAX_SURD_X_STRETCH.
        if (intrinsic > 0f && intrinsic < total) {
            sqrtScaleY = minOf(total / intrinsic, MAX_SURD_SCALE)
            sqrtScaleX = minOf(sqrtScaleY, MAX_SURD_X_STRETCH)
        } else {
            sqrtScaleY = 1f
            sqrtScaleX = 1f
        }
        // The unscaled ink extents and left edge of the chosen glyph; each one is multiplied by
        // its scale where it is used.
        val radH = -radBounds.top
        val radD = radBounds.bottom
        val radLeft = radBounds.left
        val radAdvance = max(0f, metrics.advance(RADICAL, radFace, size)) * sqrtScaleX

        // the glyph's top is aligned with the top of the bar
        val barTop = -(contentH + clearance + rule)
        // The glyph baseline is chosen so its scaled ink top (baseline - radH * sqrtScaleY) lands
        // exactly on barTop.
        val baseline = barTop + radH * sqrtScaleY
        // Cancels the glyph's scaled left bearing, so its ink starts at indexX.
        val radStartX = -radLeft * sqrtScaleX
        val indexBox =
            node.index?.let { layoutNode(it, Ctx(MathStyle.SCRIPTSCRIPT), face, depth + 1) }
        var indexX = 0f
        val items = ArrayList<MathItem>(body.items.size + 3)
        if (indexBox != null) {
            // The index baseline is set so that its top edge lies ROOT_INDEX_GAP em below the bar
            // top.
            val indexY = PARAM_ROOT_INDEX_GAP * size + barTop + indexBox.height
            items += shiftItems(indexBox.items, PARAM_ROOT_INDEX_SHIFT * size, indexY)
            // The radical moves right by the index width minus the overlap, and never moves left,
            // so a narrow index does not move it.
            indexX = max(0f, indexBox.width - PARAM_ROOT_INDEX_OVERLAP * size)
        }
        items += MathItem.GlyphItem(RADICAL, radFace, size, indexX + radStartX, baseline, sqrtScaleX, sqrtScaleY)
        // The bar starts a face-specific em fraction into the scaled glyph. It runs to the body's
        // right edge, so its width is body.width + bodyX - barLeft.
        val barLeft = indexX + radStartX + surdBarStartEm(radFace) * size * sqrtScaleX
        // The body starts after the glyph's scaled advance.
        val bodyX = indexX + radAdvance
        items += MathItem.RuleItem(barLeft, barTop, body.width + bodyX - barLeft, rule)
        items += shiftItems(body.items, bodyX, 0f)
        // The height reaches the bar top. The depth is the larger of the body depth and the scaled
        // glyph's ink bottom.
        return MathBox(
            bodyX + body.width,
            -barTop,
            max(body.depth, baseline + radD * sqrtScaleY),
            items,
        )
    }

    // ── Scripts + big-op limits ──────────────────────────────────────────

    private fun layoutScripts(
        node: MathScripts,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        val base = node.base
        // Only MathBigOp and MathOperatorName bases can ask for limits, and they are stacked only
        // in display style. Everywhere else the scripts are attached at the side.
        val displayLimits =
            (base as? MathBigOp)?.limitsInDisplay ?: (base as? MathOperatorName)?.limitsInDisplay ?: false
        if (displayLimits && ctx.style == MathStyle.DISPLAY) {
            return layoutLimits(
                layoutNode(base, ctx, face, depth + 1),
                node.superscript,
                node.subscript,
                ctx,
                face,
                depth,
            )
        }
        val baseBox = layoutNode(base, ctx, face, depth + 1)
        val sCtx = scriptCtx(ctx)
        val supBox = node.superscript?.let { layoutNode(it, sCtx, face, depth + 1) }
        // The subscript is always cramped. The superscript inherits the current cramped flag.
        val subBox = node.subscript?.let { layoutNode(it, Ctx(sCtx.style, true), face, depth + 1) }
        val size = sizeOf(ctx)
        val xHeight = PARAM_X_HEIGHT * size
        val rule = ruleThickness(size)
        // Character-like bases start both shifts at zero. Other bases hang their scripts from
        // their own top and bottom using the drop parameters.
        val characterBox = isCharacterBox(base)

        // The superscript's minimum raise depends on style: SUP1 in display, SUP3 when cramped,
        // and SUP2 otherwise.
        val minSup =
            when {
                ctx.style == MathStyle.DISPLAY -> PARAM_SUP1
                ctx.cramped -> PARAM_SUP3
                else -> PARAM_SUP2
            } * size
        var supShift = 0f
        var subShift = 0f
        if (supBox != null) {
            supShift = if (characterBox) 0f else baseBox.height - PARAM_SUP_DROP * size
        }
        if (subBox != null) {
            subShift = if (characterBox) 0f else baseBox.depth + PARAM_SUB_DROP * size
        }
        when {
            supBox != null && subBox != null -> {
                // The superscript's bottom must be at least a quarter x-height above the baseline,
                // and the subscript is lowered at least SUB2.
                supShift = maxOf(supShift, minSup, supBox.depth + 0.25f * xHeight)
                subShift = maxOf(subShift, PARAM_SUB2 * size)
                val gap = 4f * rule
                // If the superscript's bottom and the subscript's top are less than 4 rules apart,
                // the subscript is pushed down to make the gap exactly 4 rules. If the
                // superscript's bottom is then below 0.8 x-height, both scripts move up by psi,
                // which keeps the gap.
                if ((supShift - supBox.depth) - (subBox.height - subShift) < gap) {
                    subShift = gap - (supShift - supBox.depth) + subBox.height
                    val psi = 0.8f * xHeight - (supShift - supBox.depth)
                    if (psi > 0f) {
                        supShift += psi
                        subShift -= psi
                    }
                }
            }
            supBox != null -> supShift = maxOf(supShift, minSup, supBox.depth + 0.25f * xHeight)
            // The subscript is lowered at least SUB1, and its top may rise no more than 0.8
            // x-height above the baseline.
            subBox != null -> subShift = maxOf(subShift, PARAM_SUB1 * size, subBox.height - 0.8f * xHeight)
        }

        // A small trailing space is added after whichever script reaches furthest right.
        val gap = 0.05f * size
        // The superscript moves right by the base's italic correction. A character base's
        // subscript moves left by it.
        val supX = baseBox.width + baseBox.italicCorrection
        val subX = baseBox.width - (if (characterBox) baseBox.italicCorrection else 0f)
        val items = ArrayList<MathItem>(baseBox.items.size + (supBox?.items?.size ?: 0) + (subBox?.items?.size ?: 0))
        items += baseBox.items
        var width = baseBox.width
        var height = baseBox.height
        var descent = baseBox.depth
        if (supBox != null) {
            items += shiftItems(supBox.items, supX, -supShift)
            width = maxOf(width, supX + supBox.width + gap)
            height = maxOf(height, supShift + supBox.height)
        }
        if (subBox != null) {
            items += shiftItems(subBox.items, subX, subShift)
            width = maxOf(width, subX + subBox.width + gap)
            descent = maxOf(descent, subShift + subBox.depth)
        }
        // An operator with side scripts becomes ORD, so it loses operator spacing. Stacked limits
        // keep OP.
        val atomKind = if (baseBox.kind == AtomKind.OP) AtomKind.ORD else baseBox.kind
        return MathBox(width, height, descent, items, kind = atomKind)
    }

    private fun layoutLimits(
        base: MathBox,
        supNode: MathNode?,
        subNode: MathNode?,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        // Both limits use script style and inherit the cramped flag. Unlike side subscripts, a
        // lower limit is not forced cramped.
        val sCtx = scriptCtx(ctx)
        val supBox = supNode?.let { layoutNode(it, sCtx, face, depth + 1) }
        val subBox = subNode?.let { layoutNode(it, sCtx, face, depth + 1) }
        val size = sizeOf(ctx)
        val supGap = PARAM_BIG_OP_SPACING2 * size
        val subGap = PARAM_BIG_OP_SPACING4 * size

        // The base and both limits are centred in the widest of the three.
        val width = maxOf(base.width, supBox?.width ?: 0f, subBox?.width ?: 0f)
        val items = ArrayList<MathItem>()
        items += shiftItems(base.items, (width - base.width) / 2f, 0f)
        // supY lies supGap above the base top, and the upper limit's bottom (its baseline plus
        // depth) is placed on it. The lower limit's top is placed at subY.
        val supY = -(base.height + supGap)
        val subY = base.depth + subGap
        supBox?.let {
            items += shiftItems(it.items, (width - it.width) / 2f, supY - it.depth)
        }
        subBox?.let {
            items += shiftItems(it.items, (width - it.width) / 2f, subY + it.height)
        }
        // The upper extent is base.height + supGap + sup.depth + sup.height. The lower extent is
        // base.depth + subGap + sub.height + sub.depth.
        val height = maxOf(base.height, if (supBox != null) -(supY - supBox.depth) + supBox.height else 0f)
        val descent = maxOf(base.depth, if (subBox != null) subY + subBox.height + subBox.depth else 0f)
        // the stacked result still spaces as an operator
        return MathBox(width, height, descent, items, kind = AtomKind.OP)
    }

    /** A big operator without display limits: its own glyph from a size face chosen by style. */
    private fun layoutBigOpBase(
        op: MathBigOp,
        ctx: Ctx,
    ): MathBox {
        val size = sizeOf(ctx)
        // The glyph is measured at the normal style size. Only the face changes: SIZE2 in display
        // style and SIZE1 otherwise.
        val face = if (ctx.style == MathStyle.DISPLAY) MathFontFace.SIZE2 else MathFontFace.SIZE1
        val bounds = metrics.bounds(op.glyph, face, size)
        return MathBox(
            width = max(0f, metrics.advance(op.glyph, face, size)),
            height = max(0f, -bounds.top),
            depth = max(0f, bounds.bottom),
            items = listOf(MathItem.GlyphItem(op.glyph, face, size, 0f, 0f)),
            kind = AtomKind.OP,
        )
    }

    // ── Operator names emit whole (never per-letter italic) ──────────────

    private fun layoutOperatorName(
        node: MathOperatorName,
        ctx: Ctx,
        styleFace: MathFontFace?,
        depth: Int,
    ): MathBox {
        // upright text run reuses the covered-plane fallback path
        val box = layoutTextNode(node.text, MathFontFace.MAIN_REGULAR, ctx, styleFace)
        // Retags the text as OP, so the name gets operator spacing in rows. layoutScripts then
        // treats a scripted name as ORD.
        return MathBox(box.width, box.height, box.depth, box.items, kind = AtomKind.OP)
    }

    // ── Delimiters (stretchy) ────────────────────────────────────────────

    private fun layoutDelimited(
        node: MathDelimited,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox = addDelimiters(layoutNode(node.body, ctx, face, depth + 1), node.left, node.right, ctx)

    private fun addDelimiters(
        content: MathBox,
        left: String?,
        right: String?,
        ctx: Ctx,
    ): MathBox {
        // An empty or "." delimiter means nothing on that side. With neither side present, the
        // content is returned unchanged, including its kind.
        val lDelim = if (left.isNullOrEmpty() || left == ".") null else left
        val rDelim = if (right.isNullOrEmpty() || right == ".") null else right
        if (lDelim == null && rDelim == null) return content
        val size = sizeOf(ctx)
        val axis = axisHeight(size)
        val delta = DELIMITER_PAD * size
        // The content's larger extent from the axis, plus padding. Example at 20px (axis 5, delta
        // 0.4) with content 10 above and 3 below: max(10.4 - 5, 3.4 + 5) = 8.4.
        val height = maxOf(content.height + delta - axis, content.depth + delta + axis)
        // The target is the larger of height * 901 / 500 and twice the height minus half an em.
        // Continuing the example: max(15.14, 6.8) = 15.14px.
        val target =
            maxOf(
                height / 500f * DELIMITER_FACTOR,
                height * 2f - DELIMITER_EXTEND * size,
            )
        val l = lDelim?.let { layoutDelimiter(it, size, target, axis) }
        val r = rDelim?.let { layoutDelimiter(it, size, target, axis) }
        val pad = 0.05f * size
        // The left delimiter sits at x = 0 and the content follows after a 0.05em pad. The right
        // delimiter follows after another pad.
        val contentX = (l?.width ?: 0f) + pad
        val width = contentX + content.width + pad + (r?.width ?: 0f)
        val items = ArrayList<MathItem>()
        l?.let { items += it.items }
        items += shiftItems(content.items, contentX, 0f)
        r?.let { items += shiftItems(it.items, contentX + content.width + pad, 0f) }
        // The extents are the maximum of the content and both delimiters. INNER spacing applies in
        // rows.
        return MathBox(
            width,
            maxOf(content.height, l?.height ?: 0f, r?.height ?: 0f),
            maxOf(content.depth, l?.depth ?: 0f, r?.depth ?: 0f),
            items,
            kind = AtomKind.INNER,
        )
    }

    private fun layoutDelimiter(
        ch: String,
        size: Float,
        target: Float,
        axis: Float,
    ): MathBox {
        // smallest catalogue variant covering the target height, else stretch the largest
        var face = MathFontFace.MAIN_REGULAR
        var bounds = metrics.bounds(ch, face, size)
        var intrinsic = -bounds.top + bounds.bottom
        // Size faces are tried only when the regular glyph is shorter than the target, so small
        // content keeps the regular glyph.
        if (intrinsic < target) {
            for (variant in SIZE_FACES) {
                if (!metrics.hasGlyph(ch, variant)) continue
                val b = metrics.bounds(ch, variant, size)
                val h = -b.top + b.bottom
                if (h <= 0f) continue
                face = variant
                bounds = b
                intrinsic = h
                if (h >= target) break
            }
        }
        // Only a glyph still shorter than the target is stretched, by the same factor in both
        // directions, up to MAX_DELIMITER_SCALE.
        val stretch =
            if (intrinsic > 0f && intrinsic < target) {
                // uniform stretch of the largest variant, capped
                minOf(target / intrinsic, MAX_DELIMITER_SCALE)
            } else {
                1f
            }
        val top = -bounds.top * stretch
        val bottom = bounds.bottom * stretch
        // Centres the scaled glyph on the axis. Its ink runs from shift - top to shift + bottom,
        // so its midpoint lands at -axis.
        val shift = (top - bottom) / 2f - axis
        return MathBox(
            width = max(0f, bounds.width) * stretch,
            height = max(0f, top - shift),
            depth = max(0f, bottom + shift),
            items = listOf(MathItem.GlyphItem(ch, face, size, 0f, shift, stretch, stretch)),
        )
    }

    // ── Accents ──────────────────────────────────────────────────────────

    private fun layoutAccent(
        node: MathAccent,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        val body = layoutNode(node.body, ctx, face, depth + 1)
        val size = sizeOf(ctx)
        val rule = ruleThickness(size)
        return when (node.kind) {
            AccentKind.OVERLINE, AccentKind.UNDERLINE -> {
                // The bar is kept 0.1em clear of the body.
                val clearance = 0.1f * size
                if (node.kind == AccentKind.OVERLINE) {
                    // The bar's top edge is clearance plus one rule above the body top, so its
                    // bottom edge is clearance above the body.
                    val barY = -(body.height + clearance + rule)
                    MathBox(
                        body.width,
                        body.height + clearance + rule,
                        body.depth,
                        body.items + MathItem.RuleItem(0f, barY, body.width, rule),
                        kind = AtomKind.INNER,
                    )
                } else {
                    // The underline's top edge is clearance below the body's depth, and the box
                    // depth grows by clearance plus rule.
                    val barY = body.depth + clearance
                    MathBox(
                        body.width,
                        body.height,
                        body.depth + clearance + rule,
                        body.items + MathItem.RuleItem(0f, barY, body.width, rule),
                        kind = AtomKind.INNER,
                    )
                }
            }
            AccentKind.GLYPH, AccentKind.WIDE_GLYPH -> {
                // A glyph accent with no glyph returns the body unchanged, keeping its kind and
                // italic correction.
                val glyph = node.glyph ?: return body
                val glyphFace =
                    if (node.kind == AccentKind.WIDE_GLYPH) MathFontFace.SIZE1 else MathFontFace.MAIN_REGULAR
                val bounds = metrics.bounds(glyph, glyphFace, size)
                // The ink width is floored at 1 so the stretch division below always has a
                // positive divisor.
                val intrinsic = max(1f, bounds.width)
                // Only wide accents stretch, and only horizontally, to span a wider body. Example:
                // a 40px body under a 10px glyph would need 4, which is capped to 3.
                val scaleX =
                    if (node.kind == AccentKind.WIDE_GLYPH && body.width > intrinsic) {
                        minOf(body.width / intrinsic, MAX_ACCENT_STRETCH)
                    } else {
                        1f
                    }
                val scaledWidth = intrinsic * scaleX
                // The baseline is chosen so the glyph's ink bottom sits ACCENT_GAP em above the
                // body top.
                val baseline = -(body.height + ACCENT_GAP * size) - bounds.bottom
                // The glyph is centred over the body. Unlike bar accents, no kind is set here.
                MathBox(
                    width = max(body.width, scaledWidth),
                    height = maxOf(body.height, -(baseline + bounds.top)),
                    depth = body.depth,
                    items =
                        body.items +
                            MathItem.GlyphItem(
                                glyph,
                                glyphFace,
                                size,
                                (body.width - scaledWidth) / 2f,
                                baseline,
                                scaleX,
                                1f,
                            ),
                )
            }
        }
    }

    // ── Matrices ─────────────────────────────────────────────────────────

    private fun layoutMatrix(
        node: MathMatrix,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        val size = sizeOf(ctx)
        // cells are typeset in text style when the matrix is in display style
        val cellCtx = if (ctx.style == MathStyle.DISPLAY) Ctx(MathStyle.TEXT, ctx.cramped) else ctx
        val cells =
            node.rows.map { row -> row.map { cell -> layoutNode(cell, cellCtx, face, depth + 1) } }
        // Rows may have different lengths, so the column count is the longest row's length.
        val cols = cells.maxOfOrNull { it.size } ?: 0
        // An empty matrix returns before addDelimiters, so it draws no delimiters either.
        if (cols == 0 || cells.isEmpty()) return MathBox(0f, 0f, 0f, emptyList())

        // Aligned and split environments use a tighter column gap than the other matrix kinds.
        val colGap =
            (
                when (node.kind) {
                    MatrixKind.ALIGNED, MatrixKind.SPLIT -> 0.35f
                    else -> 0.5f
                }
            ) * size
        val rowGap = 0.3f * size
        // Missing cells in short rows count as width 0 in their column.
        val colWidths = FloatArray(cols) { j -> cells.maxOf { it.getOrNull(j)?.width ?: 0f } }
        // An empty row has zero height and depth but still takes up a row gap.
        val rowHeights = FloatArray(cells.size) { i -> cells[i].maxOfOrNull { it.height } ?: 0f }
        val rowDepths = FloatArray(cells.size) { i -> cells[i].maxOfOrNull { it.depth } ?: 0f }
        val totalWidth = colWidths.sum() + colGap * (cols - 1)
        // row baselines, relative to the first row's baseline
        val rowBase = FloatArray(cells.size)
        // Row baselines grow downward from the first row, which becomes the matrix baseline.
        // Example at 20px (gap 6) with two rows of height 8 and depth 3: the baselines are 0 and 3
        // + 6 + 8 = 17.
        run {
            var pen = 0f
            for (i in cells.indices) {
                if (i > 0) pen += rowDepths[i - 1] + rowGap + rowHeights[i]
                rowBase[i] = pen
            }
        }
        val items = ArrayList<MathItem>()
        val colX = FloatArray(cols)
        // Columns start at 0, and each is followed by its width plus the column gap.
        run {
            var pen = 0f
            for (j in 0 until cols) {
                colX[j] = pen
                pen += colWidths[j] + colGap
            }
        }
        for (i in cells.indices) {
            for (j in cells[i].indices) {
                val cell = cells[i][j]
                val dx =
                    when (alignmentFor(node, j)) {
                        'l' -> colX[j]
                        'r' -> colX[j] + colWidths[j] - cell.width
                        else -> colX[j] + (colWidths[j] - cell.width) / 2f
                    }
                // Each cell is aligned within its column and moved to its row's baseline.
                items += shiftItems(cell.items, dx, rowBase[i])
            }
        }
        // The extents run from the first row's top to the last row's bottom, relative to the first
        // baseline.
        var totalHeight = rowHeights[0]
        var totalDepth = rowBase[cells.size - 1] + rowDepths[cells.size - 1]
        // hlines
        val rule = ruleThickness(size)
        // hlines may hold rows + 1 flags. Index 0 is above the first row, index i lies between
        // rows i - 1 and i, and the last index is below the final row.
        for (i in 0..cells.size) {
            if (node.hlines.getOrNull(i) == true) {
                val y =
                    when (i) {
                        // y is the rule's top edge. The top rule sits half a gap above the first
                        // row; every other rule sits half a gap below the row above it.
                        0 -> -rowHeights[0] - rowGap / 2f
                        else -> rowBase[i - 1] + rowDepths[i - 1] + rowGap / 2f
                    }
                // Only the outermost rules can enlarge the box; the interior rules fall inside it.
                if (i == 0) totalHeight = maxOf(totalHeight, -y)
                if (i == cells.size) totalDepth = maxOf(totalDepth, y + rule)
                items += MathItem.RuleItem(0f, y, totalWidth, rule)
            }
        }
        val body =
            MathBox(
                totalWidth,
                totalHeight,
                totalDepth,
                items,
                kind = AtomKind.INNER,
            )
        // The delimiters are taken from the matrix kind. Kinds with none on either side return the
        // body as is.
        val delims = delimitersFor(node.kind)
        return addDelimiters(body, delims.first, delims.second, ctx)
    }

    /** Column alignment: 'l' left, 'r' right, anything else centred. */
    private fun alignmentFor(
        node: MathMatrix,
        column: Int,
    ): Char =
        node.columnAlign.getOrNull(column)
            ?: when (node.kind) {
                // An explicit columnAlign entry wins. Otherwise these kinds left-align every
                // column and the others centre.
                MatrixKind.CASES, MatrixKind.ALIGNED, MatrixKind.SPLIT, MatrixKind.GATHERED -> 'l'
                else -> 'c'
            }

    /**
     * The vertical-bar kinds use the same glyph on both sides. CASES has only a left brace.
     */
    private fun delimitersFor(kind: MatrixKind): Pair<String?, String?> =
        when (kind) {
            MatrixKind.PMATRIX -> "(" to ")"
            MatrixKind.BMATRIX -> "[" to "]"
            MatrixKind.BMATRIX_CURLY -> "{" to "}"
            MatrixKind.VMATRIX -> "∣" to "∣"
            MatrixKind.VMATRIX_DOUBLE -> "∥" to "∥"
            MatrixKind.CASES -> "{" to null
            MatrixKind.MATRIX, MatrixKind.ARRAY, MatrixKind.ALIGNED, MatrixKind.GATHERED, MatrixKind.SPLIT -> null to null
        }

    // ── Negation (\not over the following atom) ──────────────────────────

    private fun layoutNegation(
        node: MathNegation,
        ctx: Ctx,
        face: MathFontFace?,
        depth: Int,
    ): MathBox {
        val body = layoutNode(node.base, ctx, face, depth + 1)
        val size = sizeOf(ctx)
        // a slanted stroke drawn across the base
        val thickness = max(1f, 0.045f * size)
        // The stroke spans at least 0.3em, so a narrow or empty base still gets a visible slash.
        // The base items are not moved.
        val width = max(body.width, 0.3f * size)
        val pad = size * 0.02f
        val top = -(body.height + pad)
        val bottom = body.depth + pad
        // The stroke runs from 8% of the width at the padded top to 92% at the padded bottom.
        val line = MathItem.LineItem(width * 0.08f, top, width * 0.92f, bottom, thickness)
        return MathBox(
            width,
            maxOf(body.height, -top),
            maxOf(body.depth, bottom),
            body.items + line,
        )
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun isCharacterBox(node: MathNode): Boolean =
        when (node) {
            is MathSymbol, is MathText, is MathBigOp -> true
            is MathRow -> node.children.size == 1 && isCharacterBox(node.children[0])
            is MathStyled -> isCharacterBox(node.body)
            else -> false
        }

    /**
     * The em fraction of the glyph, per radical face, at which the bar starts. layoutSqrt
     * multiplies it by size and the horizontal scale.
     */
    private fun surdBarStartEm(face: MathFontFace): Float =
        when (face) {
            MathFontFace.SIZE1 -> 0.986f
            MathFontFace.SIZE2, MathFontFace.SIZE3 -> 0.994f
            MathFontFace.SIZE4 -> 0.95f
            else -> 0.834f
        }

    /**
     * At least 1px, so rules stay visible at small sizes. 0.04em reaches 1px at 25px.
     */
    private fun ruleThickness(size: Float): Float = max(1f, PARAM_RULE_THICKNESS * size)

    /**
     * Translates every item by (dx, dy). Returns the same list instance when there is nothing
     * to shift.
     */
    private fun shiftItems(
        items: List<MathItem>,
        dx: Float,
        dy: Float,
    ): List<MathItem> {
        if (dx == 0f && dy == 0f) return items
        // A non-zero shift builds new copies of the items. The input items are left as they are.
        val out = ArrayList<MathItem>(items.size)
        // Glyph and rule items move by their anchor point, and line items move both endpoints.
        // Sizes and scale factors are unchanged.
        for (item in items) {
            out +=
                when (item) {
                    is MathItem.GlyphItem ->
                        item.copy(x = item.x + dx, baselineY = item.baselineY + dy)
                    is MathItem.RuleItem ->
                        item.copy(x = item.x + dx, top = item.top + dy)
                    is MathItem.LineItem ->
                        item.copy(x1 = item.x1 + dx, y1 = item.y1 + dy, x2 = item.x2 + dx, y2 = item.y2 + dy)
                }
        }
        return out
    }

    /**
     * The math axis, 0.25em above the baseline. Fractions centre their bar on it, and delimiters
     * centre their glyphs on it.
     */
    private fun axisHeight(size: Float): Float = PARAM_AXIS_HEIGHT * size

    private companion object {
        // Math parameters (em).
        const val PARAM_AXIS_HEIGHT = 0.250f
        /**
         * Used for radical clearance, the height of an empty radicand, and the script placement
         * limits.
         */
        const val PARAM_X_HEIGHT = 0.431f
        const val PARAM_RULE_THICKNESS = 0.040f
        const val PARAM_NUM1 = 0.677f // numerator shift (display)
        const val PARAM_NUM2 = 0.394f // numerator shift (text, with bar)
        const val PARAM_NUM3 = 0.444f // numerator shift (text, no bar)
        const val PARAM_DENOM1 = 0.686f // denominator shift (display)
        const val PARAM_DENOM2 = 0.345f // denominator shift (text)
        const val PARAM_SUP1 = 0.413f // minimum superscript shift (display)
        const val PARAM_SUP2 = 0.363f // minimum superscript shift
        const val PARAM_SUP3 = 0.289f // minimum superscript shift (cramped)
        const val PARAM_SUB1 = 0.150f // minimum subscript shift (no super)
        const val PARAM_SUB2 = 0.247f // minimum subscript shift (with super)
        const val PARAM_SUP_DROP = 0.386f // superscript drop below the top of a non-character base
        const val PARAM_SUB_DROP = 0.050f // subscript drop below the bottom of a non-character base
        const val PARAM_BIG_OP_SPACING2 = 0.166f // gap between operator and upper limit
        const val PARAM_BIG_OP_SPACING4 = 0.600f // gap between operator and lower limit

        /**
         * Looked up in MAIN_REGULAR and in each size face.
         */
        const val RADICAL = "√"

        const val PARAM_ROOT_INDEX_SHIFT = 0.2777778f // horizontal offset of the root index
        const val PARAM_ROOT_INDEX_OVERLAP = 0.5555556f // index width overlapping the radical
        const val PARAM_ROOT_INDEX_GAP = 0.04f // vertical offset of the root index from the bar top

        const val SURD_BAR_OVERLAP = 0.620f

        /**
         * With 901 per 500, the delimiter target is about 1.8 times the padded extent from the
         * axis.
         */
        const val DELIMITER_FACTOR = 901f // target height per 500 units of the delimited extent
        const val DELIMITER_EXTEND = 0.5f // allowed shortfall below twice the extent (em)
        const val MAX_SURD_SCALE = 2.2f // maximum vertical stretch of the radical glyph
        const val MAX_SURD_X_STRETCH = 1f // surd glyphs never stretch horizontally.
        const val DELIMITER_PAD = 0.02f // padding added to the content extent (em)
        const val MAX_DELIMITER_SCALE = 6f // maximum delimiter stretch
        const val MAX_ACCENT_STRETCH = 3f // max horizontal scale for wide-accent body spans.
        /**
         * Checked in layoutNode; nodes nested deeper than this lay out as empty boxes.
         */
        const val MAX_LAYOUT_DEPTH = 96
        const val ACCENT_GAP = 0.05f // clearance between body and glyph accent

        /** Size-variant faces, smallest first; the first whose height covers the target wins. */
        val SIZE_FACES =
            listOf(
                MathFontFace.SIZE1,
                MathFontFace.SIZE2,
                MathFontFace.SIZE3,
                MathFontFace.SIZE4,
            )

        /**
         * Inter-atom spacing in mu, indexed [left][right] for atoms in the order
         * ORD OP BIN REL OPEN CLOSE PUNCT INNER. 1 thin = 3mu.
         */
        val SPACING =
            arrayOf(
                // ORD  OP   BIN  REL OPEN CLO PUN INNER
                intArrayOf(0, 3, 4, 5, 0, 0, 0, 3), // ORD
                intArrayOf(3, 3, 4, 5, 0, 0, 0, 3), // OP
                intArrayOf(4, 4, 0, 0, 4, 0, 0, 4), // BIN
                intArrayOf(5, 5, 0, 0, 5, 0, 0, 5), // REL
                intArrayOf(0, 0, 0, 0, 0, 0, 0, 0), // OPEN
                intArrayOf(0, 3, 4, 5, 0, 0, 0, 3), // CLOSE
                intArrayOf(3, 3, 0, 5, 3, 3, 3, 3), // PUNCT
                intArrayOf(3, 3, 4, 5, 3, 0, 3, 3), // INNER
            )
    }
}
