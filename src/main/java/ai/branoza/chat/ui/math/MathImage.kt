package ai.branoza.chat.ui.math

import android.graphics.Bitmap

/**
 * A rasterized formula. [baselinePx] is the baseline position in the bitmap, in pixels.
 */
class MathImage(
    val bitmap: Bitmap,
    val baselinePx: Int,
    val widthPx: Int,
    val heightPx: Int,
)
