package ai.branoza.chat.ui.math

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Render state of one formula. Observable fields, so writes from the effect trigger recomposition.
 */
internal class MathFormulaState {
    /** Null until the formula has been rasterized, and again after a failed render. */
    var image by mutableStateOf<MathImage?>(null)
    /**
     * A separate flag, since a null image alone can't distinguish failure from pending.
     */
    var failed by mutableStateOf(false)
}
