/*
 * Renders each inline TeX string to an image at a fixed inline height and collects the images
 * keyed by their source string.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.ui.math.MathImage
import ai.branoza.chat.ui.math.MathRenderer
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp

/** Рендерит каждую inline-формулу; формулы, которые не удалось отрисовать, пропускаются. */
internal suspend fun renderInlineMath(
    density: Density,
    inlineTex: List<String>,
    context: Context,
    mathColor: Color,
): LinkedHashMap<String, MathImage> {
    // LinkedHashMap keeps first-insertion order, and a repeated formula is rendered again and
    // overwrites its entry without moving it.
    val out = LinkedHashMap<String, MathImage>()
    val inlineHeightPx = with(density) { InlineMathSize.toPx() }
    // The baseline offset is 22% of InlineMathSize, converted as sp; a value of 20 gives 4.4 sp.
    val inlineBaselineOffsetPx = with(density) { (InlineMathSize.value * 0.22f).sp.toPx() }

    inlineTex.forEach { tex ->
        val img = MathRenderer.render(
            context.applicationContext,
            tex,
            false,
            mathColor.toArgb(),
            inlineHeightPx,
            inlineBaselineOffsetPx,
        )

        // A null render adds no key, so the map can hold fewer entries than inlineTex.
        if (img != null) out[tex] = img
    }

    return out
}
