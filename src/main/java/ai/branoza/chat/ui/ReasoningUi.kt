/*
 * Draws a reasoning-effort slider in Compose. It has a track whose raised plateau follows the
 * thumb, a colored fill up to the thumb, and decorations whose strength grows with the level under
 * the thumb. ReasoningEffortSlider keeps all moving values in one remembered EffortMotion. Two
 * LaunchedEffects write it: a short eased transition and an endless decorative clock. The drag
 * gesture writes the thumb position directly, and the Canvas and EffortLabel read it on every
 * frame. effortVisual blends strength and the "max" accent between neighbouring levels, so colors
 * change smoothly as the thumb moves; ReasoningPopover wraps the slider in a card.
 */
package ai.branoza.chat.ui

import android.graphics.Paint
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.Paint as ComposePaint
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

// Geometry of the slider in logical units (scaled to the actual width when drawing).
private const val EffortTrack = 224f
/**
 * The track spans y 20..52 (EffortBumpH to EffortBumpH + EffortHeight) inside the 58-unit root,
 * and the plateau rises into the space above it as the shell opens.
 */
private const val EffortRootHeight = 58f
private const val EffortHeight = 32f
/**
 * Horizontal length of each shoulder curve between its foot on the track and the plateau edge;
 * shoulder divides by it to get the span.
 */
private const val EffortShoulder = 23.572f
private const val EffortBumpH = 20f
/**
 * End-cap radius, also the inset of the first and last tick, so ticks spread over 224 − 32 = 192
 * units.
 */
private const val EffortRadius = 16f
/**
 * Length of the eased transitions in milliseconds; frame nanoseconds are divided by 1e6 before
 * comparing.
 */
private const val EffortTransitionMs = 220f
/**
 * Size of the particle phase array; particles 0..11 always draw, 12..23 only with a max accent.
 */
private const val EffortParticles = 24

/**
 * With the popover's 12 dp padding on each side this leaves 248 − 24 = 224 dp, equal to
 * EffortTrack, so the slider draws one logical unit per dp.
 */
val EffortPopoverWidth = 248.dp

// Visual strength of each known level; unknown levels fall back to "low".
private val EffortStrength: Map<String, Float> = mapOf(
    "" to 0f,
    "none" to 0f,
    "off" to 0f,
    "disabled" to 0f,
    "minimal" to .18f,
    "low" to .34f,
    "medium" to .53f,
    "on" to .53f,
    "enabled" to .53f,
    "high" to .72f,
    "xhigh" to .87f,
    "max" to 1f,
)

// CSS ease-in-out and ease-out curves.
private val CssEaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
/**
 * Ease-in-out drives the flow band, the nebula and the breathing pulse; ease-out drives the label
 * name fade.
 */
private val CssEaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

/**
 * Dark and light sets are picked by the isDark flag in the slider; each supplies shell gradient,
 * outline, tick, label and thumb-shadow colors.
 */
private val EffortDarkColors = EffortColors(
    Color.White.copy(alpha = .07f), Color.White.copy(alpha = .10f),
    Color.White.copy(alpha = .08f), Color.White,
    Color.White.copy(alpha = .7f), Color.White.copy(alpha = .256f),
    Color.Black.copy(alpha = .18f),
)
private val EffortLightColors = EffortColors(
    Color(230, 230, 232).copy(alpha = .504f), Color(232, 232, 233).copy(alpha = .357f),
    Color.Black.copy(alpha = .084f), Color(0xFF1D1D1D),
    Color(29, 29, 29).copy(alpha = .7f), Color.Black.copy(alpha = .176f),
    Color.Black.copy(alpha = .1f),
)

/**
 * Color of the sweeping light band; it reaches alpha .65 only at the band's middle stop.
 */
private val FlowColor = Color(221, 249, 255)
private val NebulaBlue = Color(107, 160, 255)
private val NebulaPink = Color(255, 142, 224)
/**
 * First and last colors match, so the sweep gradient has no seam where it wraps around.
 */
private val NebulaConic = listOf(
    Color(0xFF9C68FF), Color(0xFFDF79EE), Color(0xFF7C7CFC), Color(0xFFEAA8FC), Color(0xFF9C68FF),
)

/**
 * min(hi, max(lo, n)): for example (5, 0, 3) gives 3; if lo exceeds hi the result is hi.
 */
internal fun effortClamp(n: Float, lo: Float, hi: Float) = min(hi, max(lo, n))
/**
 * Cubic ease-out: fast start and slow finish; t = .5 gives 1 − .125 = .875.
 */
private fun effortEaseOut(t: Float) = 1f - (1f - t).pow(3)

/**
 * Lookup is case-insensitive; null and unlisted names fall back to .34, the strength of "low".
 */
private fun effortStrengthOf(level: String?): Float =
    EffortStrength[level.orEmpty().lowercase()] ?: .34f

/**
 * Result is always in [0, 1), also for negatives: −.25 gives .75; used to wrap clock phases.
 */
internal fun fract(x: Float) = x - floor(x)

/**
 * Interpolates between the two levels around a fractional position. Example: ["low", "medium",
 * "max"] at 1.5 gives i0 = 1 and frac .5, so intensity = .53 + (1 − .53)·.5 = .765 and maxAccent =
 * .5.
 */
private fun effortVisual(levels: List<String>, position: Float): EffortVisual {
    // An empty list yields low strength and no accent, so no index below is ever read from an
    // empty list.
    if (levels.isEmpty()) return EffortVisual(.34f, 0f)
    // NaN or infinite positions are treated as 0.
    val p = if (position.isFinite()) effortClamp(position, 0f, (levels.size - 1).toFloat()) else 0f
    val i0 = floor(p).toInt()
    val frac = p - i0
    val a = levels[i0].lowercase()
    // At the last index b equals a and frac is 0, so the result is that level's own value.
    val b = levels[min(i0 + 1, levels.size - 1)].lowercase()
    val sA = effortStrengthOf(a); val sB = effortStrengthOf(b)
    // The accent is 1 only exactly on "max" and fades linearly across the segment next to it.
    val mA = if (a == "max") 1f else 0f; val mB = if (b == "max") 1f else 0f
    return EffortVisual(
        sA + (sB - sA) * frac,
        mA * (1f - frac) + mB * frac,
    )
}

/**
 * t is 0 for intensities up to .34 and reaches 1 at intensity 1. The three hues then spread from
 * 216° to 249°, 274° and 319°. Example: intensity .765 gives t ≈ .644 and a first hue of about
 * 237°.
 */
private fun effortPalette(intensity: Float): EffortPalette {
    val t = max(0f, ((if (intensity.isFinite()) effortClamp(intensity, 0f, 1f) else 0f) - .34f) / (1f - .34f))
    return EffortPalette(
        Color.hsl(216f + 33f * t, 1f, .5f + .03f * t),
        Color.hsl(216f + 58f * t, 1f, .5f + .06f * t),
        Color.hsl(216f + 103f * t, 1f, .5f + .09f * t),
    )
}

/**
 * Case-insensitive match of selected against levels. A choice is reported through onSelect only
 * when a drag ends or through the accessibility setProgress action; the parent must pass the new
 * selected value back for the thumb to settle there.
 */
@Composable
fun ReasoningEffortSlider(
    levels: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
) {
    val c = if (branoza.isDark) EffortDarkColors else EffortLightColors
    val maxIndex = max(0, levels.size - 1)

    // indexOfFirst returns −1 for an unknown or null selection, which max turns into 0, the first
    // level.
    val selectedIndex = max(0, levels.indexOfFirst { it.equals(selected, true) })

    // Animations switched off in the system settings: transitions jump and decorations stay still.
    val context = LocalContext.current
    // Read once because remember has no keys. A missing setting defaults to 1, and a failing read
    // counts as motion allowed.
    val reduceMotion = remember {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            ) == 0f
        }.getOrDefault(false)
    }

    // Computed only on first composition; later selection changes do not recompute it.
    val initialVisual = remember { effortVisual(levels, selectedIndex.toFloat()) }
    // The constructor argument uses the same expression the decorative loop computes as its speed.
    // The thumb starts at the selected index, so nothing animates on first show.
    val motion = remember {
        EffortMotion(
            2.8f - initialVisual.intensity * 1.1f - initialVisual.maxAccent * 1.15f,
        ).also { it.display.floatValue = selectedIndex.toFloat() }
    }

    // dragging and focused decide whether the shell opens; both are set and cleared together by
    // the gesture.
    var dragging by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    // Label width in dp that sizes the plateau; it starts at 64 until the first measurement
    // arrives.
    var textW by remember { mutableFloatStateOf(64f) }
    // The gesture and semantics lambdas are not restarted when levels or onSelect change, so they
    // read these updated holders instead.
    val currentLevels by rememberUpdatedState(levels)
    val currentOnSelect by rememberUpdatedState(onSelect)
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current

    // Transitions of the thumb position, the opening of the shell and the plateau width.
    LaunchedEffect(dragging, focused, enabled, selectedIndex, textW) {
        // Any key change restarts the effect from the current values, so an interrupted transition
        // continues from where it stopped instead of jumping.
        val from = motion.display.floatValue; val fromOpen = motion.open.floatValue
        val fromPlateau = motion.plateau.floatValue
        // While dragging the target equals the start, and display is not written below anyway.
        val targetDisplay = if (dragging) from else selectedIndex.toFloat()
        val targetOpen = if (enabled && (dragging || focused)) 1f else 0f
        // Example: textW 64 gives 64 + 40 − 47.144 = 56.856 units; the floor of 8 keeps a plateau
        // even with no label.
        val naturalPlateau = max(8f, textW + 40f - 2 * EffortShoulder)
        // Timing is measured on the frame clock, starting from the first frame after launch.
        val start = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // Example: 110 ms elapsed gives ft = .5 and e = .875. With reduced motion ft is 1 at
            // once, so the end values land in one frame.
            val ft = if (reduceMotion) 1f else min(1f, (now - start) / 1_000_000f / EffortTransitionMs)
            val e = effortEaseOut(ft)
            motion.open.floatValue = fromOpen + (targetOpen - fromOpen) * e
            // The plateau runs 2.4 times faster and finishes after about 92 ms.
            motion.plateau.floatValue =
                fromPlateau + (naturalPlateau - fromPlateau) * effortEaseOut(min(1f, ft * 2.4f))
            // Skipped while dragging because the gesture owns the thumb position.
            if (!dragging) motion.display.floatValue = from + (targetDisplay - from) * e
            // The last pass ran with ft = 1, where the ease-out is exactly 1, so final values are
            // exact before the loop ends.
            if (ft >= 1f) break
        }
    }

    // Decorative clocks: particles, energy flow, nebula and pulse.
    LaunchedEffect(enabled, reduceMotion) {
        // No clock runs when disabled or with reduced motion; the decorations keep their last
        // phases until a key changes.
        if (!enabled || reduceMotion) return@LaunchedEffect
        var previous = -1L
        while (true) {
            withInfiniteAnimationFrameNanos { nanos ->
                val t = if (previous < 0L) 0f else min(.1f, (nanos - previous) / 1_000_000_000f)
                previous = nanos
                // Uses the thumb's current, possibly fractional, position, so the decorations
                // speed up as the thumb moves toward stronger levels.
                val visual = effortVisual(currentLevels, motion.display.floatValue)
                // Seconds per base cycle. Example: intensity .53 with no accent gives 2.8 − .583 =
                // 2.217; the floor is .2.
                val speed = max(.2f, 2.8f - visual.intensity * 1.1f - visual.maxAccent * 1.15f)
                for (i in 0 until EffortParticles) {
                    // Particle i cycles every speed·(1 + (i % 5)·.17) seconds, e.g. 1.68·speed for
                    // i = 4, giving five staggered speeds.
                    motion.particle[i] = fract(motion.particle[i] + t / ((1f + (i % 5) * .17f) * speed))
                }
                // Flow period is 5 − 2·intensity − 2.1·accent seconds; at "max" this is 5 − 2 −
                // 2.1 = .9.
                motion.flow = fract(motion.flow + t / max(.2f, 5f - visual.intensity * 2f - visual.maxAccent * 2.1f))
                if (visual.maxAccent > 0f) {
                    // The nebula clock is never wrapped because drawNebula uses the parity of its
                    // integer part; the pulse repeats every 2.4 s. Both advance only while an
                    // accent exists.
                    motion.nebula += t / max(.2f, 5f - visual.maxAccent * 1.6f)
                    motion.pulse = fract(motion.pulse + t / 2.4f)
                }
                // The Canvas reads this counter, so every tick triggers a redraw.
                motion.frame.intValue += 1
            }
        }
    }

    // While dragging this is the level nearest the finger; otherwise it is the committed
    // selection.
    val shownIndex = if (dragging) {
        effortClamp(motion.display.floatValue, 0f, maxIndex.toFloat()).roundToInt()
    } else {
        selectedIndex
    }
    val labelText = label.orEmpty()
    val current = levels.getOrNull(shownIndex)
    val nameText = current?.let { effortFullLabel(it) }.orEmpty()

    // Paths and paints are created once and reused on every draw; the paths are reset before each
    // use.
    val path = remember { Path() }; val blurPath = remember { Path() }
    val glowPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    // Soft-light blending applies when the nebula layer is composited onto the fill.
    val nebulaPaint = remember { ComposePaint().apply { blendMode = BlendMode.Softlight } }
    Box(
        modifier = modifier
            .width(EffortTrack.dp)
            .height(EffortRootHeight.dp)
            .graphicsLayer { alpha = if (enabled) 1f else .5f }
            .semantics(mergeDescendants = true) {
                contentDescription = "Уровень рассуждений"
                // The label prefix is added only when a label is present.
                stateDescription = if (labelText.isNotEmpty()) "$labelText: $nameText" else nameText
                // steps counts the discrete values between the endpoints: five levels give
                // maxIndex 4 and 3 steps.
                progressBarRangeInfo = ProgressBarRangeInfo(shownIndex.toFloat(), 0f..maxIndex.toFloat(), max(0, maxIndex - 1))
                // Offered only with more than one level. The requested value is clamped and
                // rounded, e.g. 2.6 selects index 3, and true marks the action as handled.
                if (enabled && maxIndex > 0) setProgress { v ->
                    val idx = effortClamp(v, 0f, maxIndex.toFloat()).roundToInt()
                    currentLevels.getOrNull(idx)?.let { currentOnSelect(it) }; true
                }
            }
            .pointerInput(enabled, maxIndex) {
                // With one level or when disabled there is no gesture at all; the keys restart the
                // handler when either changes.
                if (!enabled || maxIndex <= 0) return@pointerInput
                fun posAt(x: Float): Float {
                    // Inverse of tickX: with width equal to 224 units, x = 112 gives (112 −
                    // 16)/192 = .5, and with maxIndex 2 the position is 1. Touches beyond the end
                    // ticks clamp to them.
                    val logical = (x * EffortTrack / size.width - EffortRadius) / (EffortTrack - 2 * EffortRadius)
                    return effortClamp(logical * maxIndex, 0f, maxIndex.toFloat())
                }
                awaitEachGesture {
                    // Accepts a press even if a child already consumed it, then consumes it so no
                    // one else handles it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    focused = true
                    dragging = true
                    // Starting at −1 makes the first position set lastIndex without a haptic tick;
                    // later index changes each give one tick.
                    var lastIndex = -1
                    var x = down.position.x
                    while (true) {
                        // Written directly every event; the transition effect leaves display alone
                        // while dragging is true.
                        motion.display.floatValue = posAt(x)
                        val index = motion.display.floatValue.roundToInt()
                        if (index != lastIndex) {
                            if (lastIndex >= 0) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            lastIndex = index
                        }
                        val event = awaitPointerEvent()
                        // If the pointer vanishes (for example on cancel) the loop ends and the
                        // level under it is still committed.
                        val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                        pointer.consume()
                        if (!pointer.pressed) break
                        x = pointer.position.x
                    }
                    // lastIndex is at least 0 after the first pass because positions are clamped
                    // to 0 or more. Clearing the flags restarts the transition effect, which eases
                    // the thumb to whatever selectedIndex then is.
                    currentLevels.getOrNull(lastIndex)?.let { currentOnSelect(it) }
                    dragging = false
                    focused = false
                }
            },
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Reading the frame counter redraws the canvas on every decorative tick.
            motion.frame.intValue
            // Pixels per logical unit: 224 dp at density 2.75 is 616 px, so u = 2.75.
            val u = size.width / EffortTrack
            val pos = motion.display.floatValue
            val openV = motion.open.floatValue
            val visual = effortVisual(levels, pos)
            val palette = effortPalette(visual.intensity)
            val maxA = visual.maxAccent; val hasMax = maxA > 0f
            // At or below "low" without an accent the stardust is skipped entirely.
            val dormant = !hasMax && visual.intensity <= .34f
            val minW = 27.2f; val stretch = 6.4f
            // Example: maxIndex 4 and i = 1 give .25·192 + 16 = 64; a single level sits at x = 16.
            fun tickX(i: Float) =
                (if (maxIndex > 0) i / maxIndex else 0f) * (EffortTrack - 2 * EffortRadius) + EffortRadius
            val cx = tickX(pos)
            // The thumb widens from 27.2 to 33.6 units as the shell opens.
            val w = minW + openV * stretch
            // Keeps the thumb 2.4 units from either end: at cx 16 with w 27.2, cx − 13.6 is
            // exactly 2.4.
            val left = effortClamp(cx - w / 2f, 2.4f, 221.6f - w)
            val nearest = effortClamp(pos, 0f, maxIndex.toFloat()).roundToInt()
            // Eased triangle wave over the pulse phase: .25 gives .5, .5 gives 1, .75 gives .5
            // again.
            val breathe = if (!hasMax) 0f else { val tn = motion.pulse; if (tn < .5f) CssEaseInOut.transform(tn * 2f) else 1f - CssEaseInOut.transform((tn - .5f) * 2f) }

            // Shell.
            path.effortShell(cx, openV, motion.plateau.floatValue, u)
            // When open, the gradient starts at the plateau top; when nearly closed, at the track
            // top.
            val shellTop = if (openV < .012f) EffortBumpH else EffortBumpH * (1f - openV)
            drawPath(path, Brush.verticalGradient(
                listOf(c.shell, c.shell2),
                startY = shellTop * u, endY = (EffortBumpH + EffortHeight) * u,
            ))
            // Hairline outline half a unit wide, scaled with the width.
            drawPath(path, c.line, style = Stroke(width = .5f * u, join = StrokeJoin.Round))

            // Colored outline around the track for the stronger levels.
            var activation = max(0f, (visual.intensity - .34f) / .66f)
            // At full accent the outline swings between .5 and .95 of its strength as breathe goes
            // from 0 to 1.
            if (hasMax) activation *= 1f - maxA * (.5f - .45f * breathe)
            // Nearly invisible outlines are not drawn at all.
            if (activation > .003f) {
                drawRoundRect(
                    brush = effortCss(110f, -1f * u, 19f * u, (EffortTrack + 2f) * u, 34f * u,
                        0f to palette.start, .5f to palette.end, 1f to palette.middle),
                    topLeft = Offset(-.5f * u, 19.5f * u),
                    size = Size((EffortTrack + 1f) * u, 33f * u),
                    cornerRadius = CornerRadius(17.5f * u),
                    alpha = effortClamp(activation, 0f, 1f),
                    style = Stroke(width = 1f * u),
                )
            }

            // Fill from the start of the track up to the thumb, with a glow.
            val thumbRight = left + w
            // The fill ends 2.4 units past the thumb's right edge, the same margin the thumb keeps
            // from the track ends.
            val fillW = thumbRight + 2.4f
            // The radius is limited to half the width, so a short fill stays a valid rounded
            // shape.
            val fillR = min(EffortRadius, fillW / 2f)
            // Example: intensity .53 with no accent gives 3 + 4.77 = 7.77 units of blur.
            val blur = 3f + visual.intensity * 9f + (if (hasMax) maxA * 6f * breathe else 0f)
            val blurOpacity = .08f + visual.intensity * .16f + (if (hasMax) maxA * .08f * breathe else 0f)
            glowPaint.color = palette.middle.toArgb()
            // The glow comes from a shadow layer on the platform Paint, tinted with the middle
            // palette color at the computed opacity.
            glowPaint.setShadowLayer(
                max(.1f, (blur * u / 2f - .5f) / .57735f), 0f, 0f,
                palette.middle.copy(alpha = effortClamp(blurOpacity, 0f, 1f)).toArgb(),
            )
            val fillTop = EffortBumpH * u
            val fillRight = fillW * u
            val fillBottom = (EffortBumpH + EffortHeight) * u
            val fillCorner = fillR * u
            // Drawn through the native canvas because the shadow layer lives on an
            // android.graphics.Paint.
            drawContext.canvas.nativeCanvas.drawRoundRect(0f, fillTop, fillRight, fillBottom, fillCorner, fillCorner, glowPaint)
            blurPath.reset()
            blurPath.addRoundRect(RoundRect(0f, fillTop, fillRight, fillBottom, CornerRadius(fillCorner)))
            // Everything inside is clipped to the fill shape, so the band, nebula and particles
            // never spill outside it.
            clipPath(blurPath, ClipOp.Intersect) {
                val fillH = EffortHeight * u
                drawRect(
                    effortCss(105f, 0f, fillTop, fillRight, fillH,
                        0f to palette.start, .52f to palette.middle, 1f to palette.end),
                    topLeft = Offset(0f, fillTop), size = Size(fillRight, fillH),
                )
                // A 2.5-unit highlight at the top edge of the fill, brighter at higher intensity.
                drawRect(
                    Brush.verticalGradient(
                        listOf(Color.White.copy(alpha = .1f + visual.intensity * .16f), Color.White.copy(alpha = 0f)),
                        startY = fillTop, endY = 22.5f * u,
                    ),
                    topLeft = Offset(0f, fillTop), size = Size(fillRight, 2.5f * u),
                )
                // The flow band is drawn even with reduced motion, frozen at phase 0.
                drawEnergyFlow(motion.flow, visual, fillW, EffortBumpH, u, reduceMotion)
                if (hasMax) drawNebula(motion.nebula, maxA, fillW, EffortBumpH, u, nebulaPaint)
                if (!dormant && !reduceMotion) drawStardust(motion.particle, visual, EffortBumpH, u)
            }

            // Thumb.
            drawRoundRect(
                c.thumbShadow, topLeft = Offset(left * u, 23.2f * u),
                size = Size(w * u, 27.4f * u),
                cornerRadius = CornerRadius(13.7f * u),
            )
            // The shadow rect sits .8 units lower and is slightly taller than the thumb body drawn
            // over it, so it shows only along the bottom.
            drawRoundRect(
                Brush.verticalGradient(listOf(Color.White, Color(0xFFF5F5F5)), startY = 22.4f * u, endY = 49.6f * u),
                topLeft = Offset(left * u, 22.4f * u), size = Size(w * u, 27.2f * u),
                cornerRadius = CornerRadius(13.6f * u),
            )
            // An inner tinted ring inset 3 units, with alpha equal to the accent, so it fades in
            // near "max".
            if (hasMax) {
                val innerW = w - 6f
                drawRoundRect(
                    effortCss(135f, (left + 3f) * u, 25.4f * u, innerW * u, 21.2f * u,
                        0f to Color.White, .5f to lerp(Color.White, palette.end, .18f), 1f to Color.White),
                    topLeft = Offset((left + 3f) * u, 25.4f * u), size = Size(innerW * u, 21.2f * u),
                    cornerRadius = CornerRadius(10.6f * u), alpha = maxA,
                )
                drawRoundRect(
                    lerp(Color.White, palette.middle, .55f), topLeft = Offset((left + 3.5f) * u, 25.9f * u),
                    size = Size((innerW - 1f) * u, 20.2f * u), cornerRadius = CornerRadius(10.1f * u),
                    style = Stroke(1f * u), alpha = maxA,
                )
            }

            // Ticks of the levels.
            levels.forEachIndexed { i, level ->
                val x = tickX(i.toFloat()); val tickH = 4.8f + effortStrengthOf(level) * 4.8f
                // Ticks under the thumb (with a .5 margin) turn dark, the nearest uncovered tick
                // takes the palette color, and the rest use the theme color.
                val col = if (x >= left + .5f && x <= thumbRight - .5f) Color.Black.copy(alpha = .45f)
                    else if (i == nearest) palette.middle else c.tick
                // Centered on y 36, the track's middle (20 + 32/2); heights run from 4.8 for zero
                // strength to 9.6 for "max".
                drawRoundRect(col, Offset((x - .75f) * u, (36f - tickH / 2f) * u),
                    Size(1.5f * u, tickH * u), CornerRadius(1f * u))
            }
        }
        // Follows the animated thumb rather than the selection, so the name changes as the thumb
        // passes each tick during a transition too.
        val shownName = levels.getOrNull(
            effortClamp(motion.display.floatValue, 0f, maxIndex.toFloat()).roundToInt(),
        )?.let { effortFullLabel(it) }.orEmpty()
        // The measured width in pixels becomes dp, capped at 150, and updates textW, which
        // restarts the transition effect so the plateau eases to the new size.
        EffortLabel(motion, maxIndex, labelText, shownName, c, reduceMotion) { px ->
            textW = min(150f, px / density.density)
        }
    }
}

// Label floating above the thumb; reports its width so the plateau can fit it.
@Composable
private fun EffortLabel(
    motion: EffortMotion,
    maxIndex: Int,
    label: String,
    name: String,
    colors: EffortColors,
    reduceMotion: Boolean,
    onWidth: (Int) -> Unit,
) {
    // The label appears only after the shell is a quarter open: open .625 gives .5, and open 1
    // gives 1.
    val reveal = effortClamp((motion.open.floatValue - .25f) / .75f, 0f, 1f)
    // Blur of up to 3 dp while revealing, dropped once the reveal passes .98.
    val blur = if (!reduceMotion && reveal <= .98f) (1f - reveal) * 3f else 0f
    Box(
        Modifier
            .layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints())
                // The box takes the full incoming width. The child is measured without
                // constraints, so the text keeps its natural width; the Row caps it at 150 dp.
                val width = constraints.maxWidth
                layout(width, placeable.height) {
                    // Motion values are read inside the placement block, so thumb movement
                    // re-places the label without recomposing it.
                    val s = width / EffortTrack
                    val pos = motion.display.floatValue
                    // Same x mapping as tickX, so the label centers on the same plateau the Canvas
                    // draws.
                    val geom = shellGeom(
                        (if (maxIndex > 0) pos / maxIndex else 0f) * (EffortTrack - 2 * EffortRadius) + EffortRadius,
                        motion.plateau.floatValue,
                    )
                    // Centers the text on the plateau; vertically it sits 2.5 units down when
                    // fully open and 5.5 when closed.
                    placeable.place(
                        ((geom.topL + geom.topR + geom.insetL - geom.insetR) / 2f * s - placeable.width / 2f).roundToInt(),
                        (((1f - motion.open.floatValue) * 3f + 2.5f) * s).roundToInt(),
                    )
                }
            }
            .graphicsLayer { alpha = reveal }
            .then(if (blur > .05f) Modifier.blur(blur.dp, BlurredEdgeTreatment.Unbounded) else Modifier),
    ) {
        // A new name fades and sharpens in.
        key(name) {
            // key(name) creates a fresh Animatable for each new name; with reduced motion it
            // starts at 1, so animateTo finishes immediately.
            val swap = remember { Animatable(if (reduceMotion) 1f else 0f) }
            // Runs once per key instance, i.e. once per name change.
            LaunchedEffect(Unit) { swap.animateTo(1f, tween(durationMillis = 180, easing = CssEaseOut)) }
            // The new name fades from .35 to full alpha and its 2.5 dp blur clears over 180 ms;
            // its pixel width is reported whenever it changes.
            Row(
                Modifier
                    .widthIn(max = 150.dp)
                    .onSizeChanged { onWidth(it.width) }
                    .graphicsLayer { alpha = swap.value * .65f + .35f }
                    .then(
                        if (!reduceMotion && swap.value < .99f) {
                            Modifier.blur(((1f - swap.value) * 2.5f).dp, BlurredEdgeTreatment.Unbounded)
                        } else {
                            Modifier
                        },
                    ),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val style = TextStyle(
                    fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                    letterSpacing = (-0.01f).em, lineHeight = 14.sp,
                )
                // The label is ellipsized at 74 dp; the level name is never truncated.
                if (label.isNotEmpty()) {
                    Text(
                        label, Modifier.widthIn(max = 74.dp), color = colors.label,
                        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = style,
                    )
                }
                Text(name, color = colors.labelDim, softWrap = false, maxLines = 1, style = style)
            }
        }
    }
}

/**
 * Smoothstep on the clamped input: .5 gives .5, .25 gives .15625.
 */
private fun shellSmooth(v: Float): Float { val x = effortClamp(v, 0f, 1f); return x * x * (3f - 2f * x) }

// Foot of the shoulder on the left (-1) or right (1) end cap, rotated by phi along the cap arc.
private fun capFoot(side: Int, phi: Float): Offset = Offset(
    x = (if (side == -1) EffortRadius else EffortTrack - EffortRadius) + side * EffortRadius * sin(phi),
    y = (1f - cos(phi)) * EffortRadius + EffortBumpH,
)

// Plateau edges: near an end cap the shoulder tilts onto the cap and the plateau is pushed inwards.
private fun shellGeom(cx: Float, w: Float): ShellGeom {
    // Starts from a plateau centered on cx: cx 112 and w 40 give edges 92 and 132, and neither cap
    // check fires.
    var left = cx - w / 2f; var right = left + w; var phiL = 0f; var phiR = 0f
    // Positive once the left shoulder's foot would pass the left cap's inner edge at x = 16.
    val shL = EffortRadius - (left - EffortShoulder)
    if (shL > 0f) {
        // The tilt grows smoothly with the overlap and reaches its limit of .6 rad at 36 units.
        phiL = shellSmooth(shL / 36f) * .6f
        val foot = capFoot(-1, phiL)
        val finger = foot.x + cos(phiL) * EffortShoulder
        // Shifts the plateau right, keeping its width. Example: cx 16 and w 40 give left = −4 and phi
        // .6; the foot x is about 6.97 and the finger about 26.42, so the edges become 26.42 and
        // 66.42.
        if (left < finger) { right += finger - left; left = finger }
    }
    // Mirror of the left check against the right cap's inner edge at 224 − 16 = 208.
    val shR = right + EffortShoulder - (EffortTrack - EffortRadius)
    if (shR > 0f) {
        phiR = shellSmooth(shR / 36f) * .6f
        val foot = capFoot(1, phiR)
        val finger = foot.x - cos(phiR) * EffortShoulder
        if (right > finger) { left -= right - finger; right = finger }
    }
    // Horizontal pull of a tilted shoulder, (1 − cos phi)·23.572, e.g. about 4.12 at phi .6; zero
    // when untilted.
    val cL = (1f - cos(phiL)) * EffortShoulder; val cR = (1f - cos(phiR)) * EffortShoulder
    return ShellGeom(left - cR, right + cL, phiL, phiR, cL, cR)
}

// Outline of the track with a raised plateau over the thumb.
private fun Path.effortShell(cx: Float, open: Float, width: Float, s: Float) {
    // Clears the reused path before rebuilding it.
    reset()
    // A nearly closed shell is a plain pill; the same .012 threshold picks the gradient start in
    // the Canvas.
    if (open < .012f) {
        addRoundRect(
            RoundRect(0f, s * EffortBumpH, s * EffortTrack, s * (EffortBumpH + EffortHeight), CornerRadius(s * EffortRadius)),
        )
        return
    }
    // The plateau top is 0 when fully open and 10 when half open.
    val top = (1f - open) * EffortBumpH
    val geom = shellGeom(cx, width)
    val trackTop = s * EffortBumpH
    val trackBottom = s * (EffortBumpH + EffortHeight)
    val leftCap = Rect(0f, trackTop, 2 * EffortRadius * s, trackBottom)
    val rightCap = Rect((EffortTrack - 2 * EffortRadius) * s, trackTop, EffortTrack * s, trackBottom)
    val start = s * EffortRadius
    // Starts at the bottom of the left cap and runs clockwise: left cap, left shoulder, plateau,
    // right shoulder, right cap, bottom edge.
    moveTo(start, trackBottom)
    if (geom.phiL > .001f) {
        val foot = capFoot(-1, geom.phiL)
        // With a tilt, the arc stops phi before the top, e.g. .6 rad ≈ 34.4°, giving a 145.6°
        // sweep, so the shoulder starts at the cap foot.
        arcTo(leftCap, 90f, 180f - deg(geom.phiL), false)
        shoulder(foot.x, foot.y, geom.topL, top, geom.phiL, 1, s)
    } else {
        arcTo(leftCap, 90f, 180f, false)
        val footX = geom.topL - EffortShoulder
        // A straight track segment is added only when the foot lies past the left cap.
        if (footX > 16.4f) lineTo(footX * s, trackTop)
        shoulder(footX, EffortBumpH, geom.topL, top, 0f, 1, s)
    }
    // A flat plateau top is drawn only when it is wider than .4 units.
    if (geom.topR > geom.topL + .4f) lineTo(geom.topR * s, top * s)
    if (geom.phiR > .001f) {
        val foot = capFoot(1, geom.phiR)
        shoulder(foot.x, foot.y, geom.topR, top, geom.phiR, -1, s)
        // Starts phi degrees past the top of the right cap and sweeps down to its bottom.
        arcTo(rightCap, deg(geom.phiR) + 270f, 180f - deg(geom.phiR), false)
    } else {
        val footX = geom.topR + EffortShoulder
        shoulder(footX, EffortBumpH, geom.topR, top, 0f, -1, s)
        // 207.6 mirrors the left-side 16.4 threshold (224 − 16.4).
        if (footX < 207.6f) lineTo((EffortTrack - EffortRadius) * s, trackTop)
        arcTo(rightCap, 270f, 180f, false)
    }
    // Returns along the bottom edge to the start point.
    lineTo(start, trackBottom)
    close()
}

// Two cubic segments between a foot on the track and the plateau edge; dir = -1 draws it mirrored and reversed.
private fun Path.shoulder(fx: Float, fy: Float, px: Float, py: Float, phi: Float, dir: Int, u: Float) {
    // span and rise scale the fixed control offsets to the actual distance; rise has a small floor
    // so the curve never collapses to zero height.
    val span = kotlin.math.abs(px - fx) / EffortShoulder; val rise = max(1e-3f, (fy - py) / EffortBumpH)
    // The first control point leaves the foot along the tilt angle, so a tilted shoulder joins the
    // cap arc smoothly.
    val tx = fx + dir * cos(phi) * 5.398f * span; val ty = fy - sin(phi) * 5.398f * span
    val axX = effortMx(fx, dir, span, 10.012f); val axY = effortMy(fy, rise, 16.114f)
    val bxX = effortMx(fx, dir, span, 10.930f); val bxY = effortMy(fy, rise, 10.794f)
    val cxX = effortMx(fx, dir, span, 11.916f); val cxY = effortMy(fy, rise, 4.577f)
    // With dy 0 the y becomes fy − rise·20, which equals py, so the last control point sits at
    // plateau height and the curve arrives level.
    val dxX = effortMx(fx, dir, span, 17.277f); val dxY = effortMy(fy, rise, 0f)
    // dir 1 draws from foot to plateau; otherwise the same points are used in reverse, ending at
    // the foot so the path continues to the right cap.
    if (dir == 1) {
        cubicTo(tx*u, ty*u, axX*u, axY*u, bxX*u, bxY*u); cubicTo(cxX*u, cxY*u, dxX*u, dxY*u, px*u, py*u)
    } else {
        cubicTo(dxX*u, dxY*u, cxX*u, cxY*u, bxX*u, bxY*u); cubicTo(axX*u, axY*u, tx*u, ty*u, fx*u, fy*u)
    }
}

private fun effortMx(fx: Float, dir: Int, span: Float, dx: Float) = fx + dir * span * dx
private fun effortMy(fy: Float, rise: Float, dy: Float) = fy + rise * (dy - EffortBumpH)
private fun deg(rad: Float) = rad * 180f / PI.toFloat()

// Linear gradient following the CSS rule for an angled gradient inside the given box.
private fun effortCss(
    angle: Float, left: Float, top: Float, width: Float, height: Float, vararg stops: Pair<Float, Color>,
): Brush {
    // Angles follow the CSS convention: 90° gives dx 1, dy 0 (left to right), and 180° gives dx 0,
    // dy 1 (top to bottom). reach is half the box's extent along that direction, so stops 0 and 1
    // fall on opposite corners.
    val theta = Math.toRadians(angle.toDouble())
    val dx = sin(theta).toFloat(); val dy = -cos(theta).toFloat()
    val reach = (kotlin.math.abs(width * dx) + kotlin.math.abs(height * dy)) / 2f
    val cx = left + width/2f; val cy = top + height/2f
    return Brush.linearGradient(*stops,
        start = Offset(cx - dx*reach, cy - dy*reach), end = Offset(cx + dx*reach, cy + dy*reach))
}

// Light band sweeping across the fill.
private fun DrawScope.drawEnergyFlow(
    flow: Float, v: EffortVisual, fillW: Float, fillTop: Float, s: Float, reduceMotion: Boolean,
) {
    // Example: intensity .34 gives .025; intensity 1 gives .28.
    val alpha = max(0f, (v.intensity - .34f) / .66f) * .255f + .025f
    val t = if (reduceMotion) 0f else flow
    // The band rests at its start for the first 15% of each cycle and at its end for the last 15%.
    val eased = if (t < .15f) 0f else if (t > .85f) 1f else CssEaseInOut.transform((t - .15f) / .7f)
    val bandW = 2.4f * fillW
    // The band's left edge moves from −1.372·fillW to −.028·fillW over a cycle.
    val bandLeft = -.7f * fillW + (eased * .56f - .28f) * bandW
    val clear = FlowColor.copy(alpha = 0f)
    val top = fillTop * s
    val h = s * EffortHeight
    drawRect(
        effortCss(110f, bandLeft * s, top, bandW * s, h,
            0f to clear, .3f to clear, .48f to FlowColor.copy(alpha = .65f), .65f to clear, 1f to clear),
        topLeft = Offset(0f, top), size = Size(fillW * s, h), alpha = alpha,
    )
}

// Conic nebula with two soft ellipses, shown for the "max" level.
private fun DrawScope.drawNebula(
    clock: Float, maxAccent: Float, fillW: Float, fillTop: Float, s: Float, paint: ComposePaint,
) {
    // Ping-pong: clock 2.3 has an even cycle and gives k from .3; clock 3.3 has an odd cycle and
    // gives k from .7.
    val cycle = floor(clock).toInt()
    val phase = clock - cycle
    val k = CssEaseInOut.transform(if (cycle % 2 != 0) 1f - phase else phase)
    val left = fillW * -.45f
    val top = fillTop - 22.4f
    val width = fillW * 1.9f
    val pivot = Offset((width / 2f + left) * s, (top + 38.4f) * s)
    // The layer alpha equals the accent, and the soft-light blend applies when the layer is
    // restored.
    paint.alpha = maxAccent
    val canvas = drawContext.canvas
    // Layer bounds equal the fill rect, which limits the nebula's extent.
    canvas.saveLayer(Rect(0f, fillTop * s, fillW * s, (fillTop + EffortHeight) * s), paint)
    withTransform({
        val grow = .12f * k
        // As k goes from 0 to 1, the nebula shifts, turns from −8° to 12° and scales from 1 to
        // 1.12 about its pivot.
        translate((-.05f + grow) * width * s, (-.07f + grow) * 76.8f * s)
        rotate(20f * k - 8f, pivot)
        scale(grow + 1f, grow + 1f, pivot)
    }) {
        // The area is much larger than the fill, so it still covers the layer after the
        // transforms.
        val areaSize = Size(3f * width * s, 230.40001f * s)
        val area = Offset((left - width) * s, (top - 76.8f) * s)
        val sweep = .3f * k
        val drift = sweep + .35f
        val conicCenter = Offset(((width - 1.25f * width) * drift + left + .625f * width) * s, (top + 38.4f) * s)
        // The conic gradient is turned by −55° about its own drifting center.
        rotate(-55f, conicCenter) {
            drawRect(Brush.sweepGradient(NebulaConic, conicCenter), area, areaSize)
        }
        val pinkRx = 1.221f * width
        // The pink ellipse moves opposite to the blue one as k varies.
        nebulaEllipse(
            (width - 1.65f * width) * (1f - k) + left + pinkRx,
            top + -42.239998f * (.65f - sweep) + 89.28f,
            pinkRx * sqrt(2f), 89.28f * sqrt(2f), NebulaPink, .9f, .45f, s, area, areaSize,
        )
        nebulaEllipse(
            left + (width - 1.55f * width) * k + .341f * width,
            top + -38.4f * drift + 34.56f,
            width * 1.2089999f * sqrt(2f), 80.64f * sqrt(2f), NebulaBlue, .85f, .46f, s, area, areaSize,
        )
    }
    // Pairs with saveLayer; the layer is composited onto the fill here.
    canvas.restore()
}

// Radial gradient squashed vertically into an ellipse, filling the given area.
private fun DrawScope.nebulaEllipse(
    cx: Float, cy: Float, rx: Float, ry: Float, color: Color, alpha: Float, stop: Float, s: Float,
    area: Offset, areaSize: Size,
) {
    val center = Offset(cx * s, cy * s)
    // The y axis is scaled by ry/rx about the center, so a circle of radius rx becomes an rx-by-ry
    // ellipse. The rect is stretched by rx/ry beforehand, so after scaling it covers exactly the
    // given area.
    val squash = ry / rx
    withTransform({ scale(1f, squash, center) }) {
        drawRect(
            Brush.radialGradient(
                0f to color.copy(alpha = alpha),
                stop to color.copy(alpha = 0f),
                1f to color.copy(alpha = 0f),
                center = center,
                radius = max(1f, rx * s),
            ),
            topLeft = Offset(area.x, center.y - (center.y - area.y) * rx / ry),
            size = Size(areaSize.width, areaSize.height * rx / ry),
        )
    }
}

// Particles drifting across the fill; the second half only appears for the "max" level.
private fun DrawScope.drawStardust(progress: FloatArray, v: EffortVisual, fillTop: Float, s: Float) {
    // Zero at "low" and below, so particles only draw above that strength.
    val strength = max(0f, (v.intensity - .34f) / .66f) * .95f
    if (strength <= .002f) return
    // The paints are prepared for the current scale; their blurred flag decides whether the glow
    // and trail passes run.
    val paints = StardustPaints.prepare(s)
    val canvas = drawContext.canvas.nativeCanvas
    for (i in 0 until EffortParticles) {
        // Late particles are scaled by the accent and skipped when there is none.
        val late = i >= 12
        if (late && v.maxAccent <= 0f) continue
        val weight = if (late) v.maxAccent else 1f
        val p = progress[i]
        // Fades from 0 to .8 over the first 15%, eases to .55 by 75%, then falls to 0 at the end.
        val fade = when {
            p < .15f -> p / .15f * .8f
            p < .75f -> (p - .15f) / .6f * -.25f + .8f
            else -> (1f - (p - .75f) / .25f) * .55f
        }
        val alpha = effortClamp(fade * weight * strength, 0f, 1f)
        if (alpha <= .004f) continue
        // Kind 0 is a 2-unit dot, kind 1 a 1.2-unit dot, and kind 2 a 1-unit-high streak 4 to 13
        // units long depending on the accent.
        val kind = i % 3
        val streak = kind == 2
        var h = if (kind == 0) 2f else 1.2f
        val w = if (streak) v.maxAccent * 9f + 4f else h
        if (streak) h = 1f
        val grow = .4f * p + .6f
        // x runs from w/2 − 8 to w/2 + 234, so particles enter left of the track and leave past
        // its 224-unit end.
        val x = w / 2f - 8f + 242f * p
        // A fixed per-index spread over 12–87% of the track height, e.g. i = 3 gives 93 % 76 = 17,
        // i.e. 29%; each particle rises 11 units over its life.
        val y = fillTop + (i * 31 % 76 + 12f) / 100f * EffortHeight + h / 2f + 4f - p * 11f
        val sw = w * grow
        val sh = h * grow
        val corner = if (streak) grow * 1f else sh / 2f
        if (paints.blurred) {
            // Platform Paint alpha is an integer from 0 to 255.
            paints.glow.alpha = (alpha * 255f).toInt()
            stardustShape(canvas, x, y, sw, sh, corner, s, paints.glow)
            // The trail copy sits 3 units behind and 1 unit below the particle at .45 of its
            // alpha.
            paints.trail.alpha = (.45f * alpha * 255f).toInt()
            stardustShape(canvas, x - 3f * grow, y + grow * 1f, sw, sh, corner, s, paints.trail)
        }
        paints.core.alpha = (alpha * 255f).toInt()
        stardustShape(canvas, x, y, sw, sh, corner, s, paints.core)
    }
}

private fun stardustShape(
    canvas: android.graphics.Canvas, cx: Float, cy: Float, w: Float, h: Float, corner: Float, s: Float, paint: Paint,
) {
    // The corner is capped at half the smaller side, so a shape never rounds past a pill.
    val r = min(corner, min(w, h) / 2f) * s
    val hw = w / 2f
    val hh = h / 2f
    canvas.drawRoundRect((cx - hw) * s, (cy - hh) * s, (hw + cx) * s, (cy + hh) * s, r, r, paint)
}

/**
 * Card holding a header with the selected level's full name and the slider; onDismiss is reachable
 * only through the accessibility action.
 */
@Composable
fun ReasoningPopover(
    levels: List<String>,
    selected: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    val p = branoza
    val shape = RoundedCornerShape(16.dp)
    // The shadow comes before clip so it draws outside the rounded shape, which clips only the
    // background and content.
    Column(
        modifier = modifier
            .width(EffortPopoverWidth)
            .shadow(
                18.dp, shape, clip = false,
                ambientColor = Color.Black.copy(alpha = .32f), spotColor = Color.Black.copy(alpha = .32f),
            )
            .clip(shape)
            .background(p.elevated)
            .border(1.dp, p.borderSubtle, shape)
            .padding(12.dp)
            .semantics {
                // Returns true so the accessibility action counts as handled.
                customActions = listOf(CustomAccessibilityAction("Закрыть") { onDismiss(); true })
            },
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Усилие", color = p.textMuted, softWrap = false, maxLines = 1,
                style = TextStyle(fontSize = 12.sp),
            )
            // Takes the remaining width, is right-aligned and ellipsized; a null selection shows
            // nothing.
            Text(
                selected?.let { effortFullLabel(it) }.orEmpty(),
                Modifier.weight(1f),
                color = p.textMuted,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(fontSize = 12.sp),
            )
        }
        Spacer(Modifier.height(4.dp))
        // Uses the slider's default enabled state; the 224 dp inner width matches the slider's
        // fixed width.
        ReasoningEffortSlider(levels, selected, onSelect, Modifier.fillMaxWidth(), label)
    }
}

/**
 * Trims and lowercases with the root locale before matching, so " XHigh " maps like "xhigh".
 * Unlisted names, "enabled" among them, are returned trimmed with the first character uppercased:
 * "custom" becomes "Custom".
 */
fun effortFullLabel(level: String): String {
    val trimmed = level.trim()
    return when (trimmed.lowercase(Locale.ROOT)) {
        "medium" -> "Среднее"
        "on" -> "Включено"
        "low" -> "Низкое"
        "max" -> "Максимальное"
        "off", "none" -> "Выключено"
        "high" -> "Высокое"
        "xhigh" -> "Сверхвысокое"
        "minimal" -> "Минимальное"
        else -> trimmed.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
}

/**
 * Short forms for compact places; unlisted names come back trimmed but otherwise unchanged, e.g.
 * "ultra" stays "ultra".
 */
fun effortShortLabel(level: String): String {
    val trimmed = level.trim()
    return when (trimmed.lowercase(Locale.ROOT)) {
        "enabled", "on" -> "Вкл"
        "medium" -> "Сред."
        "low" -> "Низк."
        "max" -> "Макс"
        "off", "none", "disabled" -> "Выкл"
        "high" -> "Выс."
        "xhigh" -> "Сверхвыс."
        "minimal" -> "Мин"
        else -> trimmed
    }
}
