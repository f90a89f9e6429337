package ai.branoza.chat.ui.math

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a LaTeX formula as an image.
 *
 * - [display] = true → block; the formula is placed in the full message column
 *   using [alignment]. Wider formulas are shrunk down to a minimum readable scale,
 *   beyond which they scroll horizontally.
 * - [display] = false → inline; sized to match the surrounding body text.
 * If rendering fails, falls back to the raw LaTeX text.
 */
@Composable
fun MathFormula(
    tex: String,
    display: Boolean = false,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
    /** Default 21sp for blocks, 18sp inline. */
    fontSize: TextUnit = if (display) 21.sp else 18.sp,
    descentEm: Float = if (display) 0f else 0.22f,
    /** Block alignment when width < column (own line). */
    alignment: Alignment = Alignment.Center,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val argb = color.toArgb()
    val sizePx = with(density) { fontSize.toPx() }
    // Negative descentEm is clamped to zero. For example, 18sp at density 2 gives 36px, so the
    // inline descent is 0.22 × 36 = 7.92px.
    val descentPx = (descentEm * sizePx).coerceAtLeast(0f)
    // Per-slot state (not delegated `var`): the same Composable instance can
    // change formula on recompose without a stale compose-time value.
    val state = remember { MathFormulaState() }

    // Colour is keyed as ARGB and size in pixels, so a change of theme colour, font scale or
    // density restarts the render. The last image stays visible until the new render ends.
    LaunchedEffect(tex, display, argb, sizePx, descentPx) {
        val rendered =
            withContext(Dispatchers.Default) {
                // Rendering runs off the main thread, and only the application context is passed
                // to it.
                MathRenderer.render(
                    context.applicationContext,
                    tex,
                    display,
                    argb,
                    sizePx,
                    descentPx
                )
            }
        if (rendered == null) {
            // The previous image is cleared, so the raw-text fallback shows instead of another
            // formula.
            state.image = null
            state.failed = true
        } else {
            state.image = rendered
            state.failed = false
        }
    }

    val image = state.image
    if (image == null) {
        // Invisible placeholder until the image is ready; the raw LaTeX is only
        // shown in [color] if rendering failed.
        Text(
            text = tex,
            modifier = modifier,
            color = if (state.failed) color else color.copy(alpha = 0f),
            fontSize = fontSize
        )
        return
    }

    val widthDp = with(density) { image.widthPx.toDp() }
    val heightDp = with(density) { image.heightPx.toDp() }

    if (display) {
        // Formula wider than the column: shrink uniformly so it is fully readable.
        // If it still cannot fit at a minimum scale, fall back to horizontal scroll.
        BoxWithConstraints(modifier.fillMaxWidth(), contentAlignment = alignment) {
            val maxWidthDp = maxWidth
            var scale = 1f
            // The positive-width check avoids dividing by zero.
            if (widthDp > maxWidthDp && widthDp > 0.dp) {
                // A 400dp formula in a 360dp column scales to 0.9. A 600dp one would need 0.6,
                // which is raised to 0.72.
                scale = (maxWidthDp / widthDp).coerceIn(MIN_READABLE_SCALE, 1f)
            }
            // The 1dp slack absorbs rounding in the dp arithmetic. At 0.72 the 600dp formula is
            // still 432dp, so it scrolls.
            if (widthDp * scale <= maxWidthDp + 1.dp) {
                Image(
                    bitmap = image.bitmap.asImageBitmap(),
                    contentDescription = tex,
                    modifier = Modifier.size(widthDp * scale, heightDp * scale),
                    contentScale = ContentScale.FillBounds
                )
            } else {
                // Explicit size so the Image is not stretched against the
                // unbounded scroll width.
                Box(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The scroll branch draws the formula at full size, not scaled.
                    Image(
                        bitmap = image.bitmap.asImageBitmap(),
                        contentDescription = tex,
                        modifier = Modifier.size(widthDp, heightDp),
                        contentScale = ContentScale.FillBounds
                    )
                }
            }
        }
    } else {
        Image(
            bitmap = image.bitmap.asImageBitmap(),
            contentDescription = tex,
            // Inline: exact size.
            modifier = modifier.size(widthDp, heightDp),
            contentScale = ContentScale.FillBounds
        )
    }
}

/** Minimum uniform scale for long block formulas — smaller would be illegible. */
private const val MIN_READABLE_SCALE = 0.72f
