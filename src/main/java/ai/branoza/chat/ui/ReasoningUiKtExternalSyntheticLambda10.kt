package ai.branoza.chat.ui

import android.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

// Draw callback that captures the slider's drawing state and forwards it, with the DrawScope, to reasoningDrawLambda.
internal class ReasoningUiKtExternalSyntheticLambda10(val motion: EffortMotion, val values: List<Float>, val index: Int, val firstPath: Path, val colors: EffortColors, val secondPath: Path, val nativePaint: Paint, val enabled: Boolean, val composePaint: androidx.compose.ui.graphics.Paint) : (Any?) -> Any? {
    /**
     * The argument must be a DrawScope, or the cast throws ClassCastException. The captured values
     * are passed on unchanged, so each draw uses the state captured when this was built.
     */
    override fun invoke(drawScope: Any?): Any? {
        return reasoningDrawLambda(
            this.motion,
            this.values,
            this.index,
            this.firstPath,
            this.colors,
            this.secondPath,
            this.nativePaint,
            this.enabled,
            this.composePaint,
            drawScope as DrawScope
        )
    }
}
