package ai.branoza.chat.ui

import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.os.Build

/**
 * Paints of the reasoning slider's stardust particles, reused across frames. [prepare] sets the
 * blur radii for the current scale; the caller sets each paint's alpha per particle.
 */
internal object StardustPaints {
    /** Sharp particle body. */
    val core = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    /** Soft halo drawn under the core. */
    val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.rgb(221, 249, 255) }
    /** Fainter blurred copy behind the particle. */
    val trail = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }

    /**
     * True when the glow and trail carry a blur. Hardware canvases draw BlurMaskFilter only from
     * API 28, so below that the two passes are skipped.
     */
    val blurred: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    private var preparedScale = Float.NaN

    /** Re-creates the blur filters only when the scale changes. */
    fun prepare(scale: Float): StardustPaints {
        if (blurred && scale != preparedScale) {
            preparedScale = scale
            glow.maskFilter = BlurMaskFilter(maxOf(2.5f * scale, 0.5f), BlurMaskFilter.Blur.NORMAL)
            trail.maskFilter = BlurMaskFilter(maxOf(1.5f * scale, 0.5f), BlurMaskFilter.Blur.NORMAL)
        }
        return this
    }
}
