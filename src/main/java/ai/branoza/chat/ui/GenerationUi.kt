/*
 * Renders a chat "thinking" indicator: an animated 3x3 grid of rounded cells beside one line of
 * shimmering status text. ThinkingIndicator picks the text from the queued flag, a non-blank live
 * status, or a timed ladder of fixed phases that a LaunchedEffect advances. It then crossfades
 * between texts through AnimatedContent into ShimmerText. CellsLoader paints nine cells on a
 * Canvas, each with its own infinite scale and opacity animation offset by CellsWaveDelaysMillis,
 * so the pulse is staggered across the grid. ShimmerText needs one layout pass to learn its width
 * before it can place its sweeping gradient.
 */
package ai.branoza.chat.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * The "thinking" wait surface: the Cells loader and a single phase line.
 * A non-blank `liveStatus` replaces the phase text. The local timer only walks
 * the delay ladder when no status exists and the request is not queued.
 */
@Composable
fun ThinkingIndicator(
    liveStatus: String? = null,
    queued: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val c = branoza
    // A blank or whitespace-only status counts as absent, so it neither empties the line nor stops
    // the phase timer.
    val currentLiveStatus = liveStatus?.takeIf { it.isNotBlank() }
    var phaseIndex by remember { mutableIntStateOf(0) }
    // Keying on phaseIndex makes each finished delay restart the effect for the next hold. A
    // change in status or queued cancels the pending delay but keeps the index, so the ladder
    // resumes with a fresh full hold. Uninterrupted, the last phase appears after
    // 2000+3400+4800+6200 = 16400 ms.
    LaunchedEffect(currentLiveStatus, queued, phaseIndex) {
        if (queued || currentLiveStatus != null) return@LaunchedEffect
        val delayMillis = ThinkingPhases[phaseIndex.coerceIn(0, ThinkingPhases.lastIndex)].holdMillis
        // The final phase's Long.MAX_VALUE hold marks it as terminal, so the effect ends instead
        // of scheduling a delay that would never finish.
        if (delayMillis == Long.MAX_VALUE) return@LaunchedEffect
        delay(delayMillis)
        phaseIndex = (phaseIndex + 1).coerceAtMost(ThinkingPhases.lastIndex)
    }
    // Queued wins over a live status, and both win over the timed ladder.
    val phase = when {
        queued -> "В очереди"
        currentLiveStatus != null -> currentLiveStatus
        else -> ThinkingPhases[phaseIndex.coerceIn(0, ThinkingPhases.lastIndex)].text
    }
    // Converted once to whole pixels for the slide: new text rises from 6 dp below while the old
    // text leaves 6 dp upward.
    val phaseTravelPx = LocalDensity.current.run { 6.dp.roundToPx() }
    // The merged node is a polite live region, so accessibility services announce each new phase
    // text without interrupting. The loader clears its own semantics, so only the text is read.
    Row(
        modifier = modifier
            .heightIn(min = 32.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            CellsLoader(size = 21.dp, color = c.textFaint)
        }
        // Keyed on the string itself, so a recomposition that yields the same text does not
        // animate.
        AnimatedContent(
            targetState = phase,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                (
                    fadeIn(tween(320, easing = ThinkingCrossfadeEasing)) +
                        slideInVertically(tween(320, easing = ThinkingCrossfadeEasing)) { phaseTravelPx }
                ).togetherWith(
                    fadeOut(tween(320, easing = ThinkingCrossfadeEasing)) +
                        slideOutVertically(tween(320, easing = ThinkingCrossfadeEasing)) { -phaseTravelPx },
                )
            },
            label = "thinking-phrase",
        ) { targetPhase ->
            ShimmerText(
                text = targetPhase,
                style = ThinkingTextStyle,
                baseColor = c.textFaint,
                highlightColor = c.textPrimary,
                durationMillis = 2600,
            )
        }
    }
}

/**
 * All scale and opacity values are read inside the Canvas draw lambda, so each animation frame
 * redraws without recomposing this function.
 */
@Composable
fun CellsLoader(
    size: Dp = 32.dp,
    color: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "cells-loader")
    // Remembered so the same spec instances survive recomposition. Each of the nine delays yields
    // one spec.
    val scaleSpecs = remember { CellsWaveDelaysMillis.map(::cellsScaleSpec) }
    val opacitySpecs = remember { CellsWaveDelaysMillis.map(::cellsOpacitySpec) }
    // Initial and target are both 1f because the keyframes start and end at 1f; the motion lives
    // entirely in the spec.
    val scales = scaleSpecs.mapIndexed { index, spec ->
        transition.animateFloat(
            initialValue = 1f,
            targetValue = 1f,
            animationSpec = spec,
            label = "cell-scale-$index",
        )
    }
    val opacities = opacitySpecs.mapIndexed { index, spec ->
        transition.animateFloat(
            initialValue = 1f,
            targetValue = 1f,
            animationSpec = spec,
            label = "cell-opacity-$index",
        )
    }
    Canvas(modifier = modifier.size(size).clearAndSetSemantics {}) {
        // Inside the lambda, size.toPx() still resolves to the Dp parameter, and this local then
        // shadows it with the pixel value.
        val size = size.toPx()
        // The minimum clamps can make the grid larger than the box. At 4 dp on a 1x density the
        // gap is 1, each cell 2, and the grid 8 px wide. That makes originPx -2, so the overflow
        // stays centred.
        val gapPx = maxOf(1.dp.toPx(), size * 0.11f)
        val cellPx = maxOf(2.dp.toPx(), (size - gapPx * 2f) / 3f)
        val radiusPx = maxOf(1.dp.toPx(), cellPx * 0.25f)
        val pitchPx = cellPx + gapPx
        // At 21 dp on a 1x density: gap 2.31, cell 5.46, pitch 7.77, and the grid fills the box
        // exactly, so the origin is 0.
        val originPx = (size - (cellPx * 3f + gapPx * 2f)) / 2f

        repeat(CellsWaveDelaysMillis.size) { index ->
            val scale = scales[index].value
            val alpha = opacities[index].value
            // Cells are laid out row-major: index 5 is row 1, column 2.
            val column = index % 3
            val row = index / 3
            // Each cell shrinks around its fixed centre, so topLeft is recomputed from the centre
            // rather than from the cell's resting corner.
            val animatedCellPx = cellPx * scale
            val centreX = originPx + column * pitchPx + cellPx / 2f
            val centreY = originPx + row * pitchPx + cellPx / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(
                    x = centreX - animatedCellPx / 2f,
                    y = centreY - animatedCellPx / 2f,
                ),
                size = Size(animatedCellPx, animatedCellPx),
                cornerRadius = CornerRadius(radiusPx * scale, radiusPx * scale),
                alpha = alpha.coerceIn(0f, 1f),
            )
        }
    }
}

/**
 * Each hold is how long that text stays before the next one replaces it.
 */
private val ThinkingPhases = listOf(
    ThinkingPhase("Устанавливаю соединение", 2_000L),
    ThinkingPhase("Готовлю модель", 3_400L),
    ThinkingPhase("Обрабатываю запрос", 4_800L),
    ThinkingPhase("Обдумываю запрос", 6_200L),
    ThinkingPhase("Это займёт немного дольше", Long.MAX_VALUE),
)

@Composable
fun ShimmerText(
    text: String,
    style: TextStyle,
    baseColor: Color,
    highlightColor: Color,
    modifier: Modifier = Modifier,
    durationMillis: Int = 2600,
) {
    // Stays 0 until the first layout reports a size, and also for text that lays out with zero
    // width.
    var measuredWidth by remember { mutableStateOf(0) }
    val transition = rememberInfiniteTransition(label = "shimmer")
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmer-sweep",
    )
    val measureModifier = modifier.onSizeChanged { measuredWidth = it.width }

    // The first pass draws plain base-colour text only to get measured. onSizeChanged then stores
    // the width, which recomposes into the gradient branch.
    if (measuredWidth <= 0) {
        Text(
            text = text,
            style = style,
            color = baseColor,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = measureModifier,
        )
        return
    }

    val width = measuredWidth.toFloat()
    // The band is one text width wide and starts at x from -width to 2·width per cycle. For width
    // 200 the highlight, at the band's middle, crosses the text only while progress is between 1/6
    // and 1/2. With 2600 ms that is about 433–1300 ms, leaving a pause before the next sweep.
    val x = -width + progress * width * 3f
    // Outer stops are the base colour, so the clamped area outside the band stays the base colour.
    val brush = Brush.linearGradient(
        colors = listOf(baseColor, baseColor, highlightColor, baseColor, baseColor),
        start = Offset(x, 0f),
        end = Offset(x + width, 0f),
    )

    // No colour is passed because the brush in the style paints the glyphs.
    Text(
        text = text,
        style = style.copy(brush = brush),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = measureModifier,
    )
}

private val ThinkingTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
    letterSpacing = (-0.01).em,
)

/**
 * Shared by all four enter and exit tweens so fade and slide move in step.
 */
private val ThinkingCrossfadeEasing = CubicBezierEasing(0.22f, 0.8f, 0.36f, 1f)

// 1400ms wave cycle with per-cell start delays: scale 1 -> .1 -> 1 and opacity 1 -> .3 -> 1.
private const val CellsPulseDurationMillis = 1_400
private val CellsPulseEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
/**
 * One offset per cell in row-major order. With FastForward, a cell starts immediately but that
 * many milliseconds into its cycle, so higher offsets run ahead of cell 0.
 */
private val CellsWaveDelaysMillis = intArrayOf(0, 100, 100, 200, 200, 200, 300, 300, 400)

/**
 * Keyframes shrink the cell to 0.1 at 490 ms and restore it by 980 ms, then hold it at full size
 * for the last 420 ms of each 1400 ms cycle.
 */
private fun cellsScaleSpec(delayMillis: Int): InfiniteRepeatableSpec<Float> =
    infiniteRepeatable(
        animation = keyframes {
            durationMillis = CellsPulseDurationMillis
            1f at 0 using CellsPulseEasing
            0.1f at 490 using CellsPulseEasing
            1f at 980 using CellsPulseEasing
            1f at CellsPulseDurationMillis
        },
        repeatMode = RepeatMode.Restart,
        initialStartOffset = StartOffset(delayMillis, StartOffsetType.FastForward),
    )

/**
 * Same timing as the scale spec, so each cell dims to 0.3 exactly as it shrinks.
 */
private fun cellsOpacitySpec(delayMillis: Int): InfiniteRepeatableSpec<Float> =
    infiniteRepeatable(
        animation = keyframes {
            durationMillis = CellsPulseDurationMillis
            1f at 0 using CellsPulseEasing
            0.3f at 490 using CellsPulseEasing
            1f at 980 using CellsPulseEasing
            1f at CellsPulseDurationMillis
        },
        repeatMode = RepeatMode.Restart,
        initialStartOffset = StartOffset(delayMillis, StartOffsetType.FastForward),
    )
