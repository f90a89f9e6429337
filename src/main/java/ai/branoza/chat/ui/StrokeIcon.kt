/*
 * Builds a named 24dp Compose vector icon by parsing each SVG path string and stroking it in
 * black, two units wide, with round caps and joins.
 */
package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Stroke-style icon helper (24×24 viewBox, round caps/joins). */
internal fun strokeIcon(name: String, paths: List<String>): ImageVector {
    // The viewport equals the default size, so one path unit draws as one dp at 24dp.
    val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
    // Paths are added in list order; an empty list gives an empty icon.
    paths.forEach { d ->
        b.addPath(
            pathData = addPathNodes(d),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
    return b.build()
}
