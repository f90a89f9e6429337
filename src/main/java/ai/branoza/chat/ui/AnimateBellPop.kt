/*
 * Springs the value to 1 with a bouncy, lightly damped spring and suspends until it finishes.
 */
package ai.branoza.chat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateBellPop(pop: Animatable<Float, AnimationVector1D>) {
    pop.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 520f))
}
