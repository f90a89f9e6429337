/*
 * Animation state for the effort scale: the state holders trigger recomposition when changed,
 * while the plain vars do not.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf

/** Состояние анимации шкалы усилия. */
internal class EffortMotion(particleSpeed: Float) {
    val display = mutableFloatStateOf(0f)
    val open = mutableFloatStateOf(0f)
    val plateau = mutableFloatStateOf(64f)
    val frame = mutableIntStateOf(0)
    var flow = 0f
    var pulse = 0f
    var nebula = 0f
    /**
     * 24 particle phases, staggered by index and by index modulo 5, then divided by particleSpeed.
     */
    val particle = FloatArray(24) {
        fract(it * 0.137f / ((it % 5 * 0.17f + 1f) * particleSpeed))
    }
}
