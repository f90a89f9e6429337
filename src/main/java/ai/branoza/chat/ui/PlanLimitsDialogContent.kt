/*
 * Wraps the plan limits sheet in an enter and exit animation, pinned to the bottom of a
 * BoxWithConstraints and driven by a MutableTransitionState that the caller owns. The class stores
 * the limits, the server time and two callbacks and passes them to the sheet unchanged, with close
 * given as the dismiss action. The sheet appears or leaves when the caller changes the state's
 * target.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.PlanLimits
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Body of the plan limits dialog: the animated bottom sheet inside BoxWithConstraints.
private class PlanLimitsDialogContent(
    private val sheetState: MutableTransitionState<Boolean>,
    private val limits: PlanLimits,
    private val serverNowMs: Long,
    private val close: () -> Unit,
    private val onOpenStats: () -> Unit,
) {
    /**
     * Must be called inside a BoxWithConstraints, because it reads maxHeight and aligns to the
     * box's bottom. The slide offsets equal the sheet's own height. On entry the fade finishes at
     * 180 ms while the slide runs 300 ms, so the sheet is opaque for most of its travel, and both
     * exit parts finish within 220 ms.
     */
    @Composable
    fun BoxWithConstraintsScope.content() {
        // Caps the sheet at 92% of the available height, so 800dp of space gives a 736dp limit.
        val sheetMaxHeight = maxHeight * 0.92f
        // The sheet slides in from the bottom edge with a fade, and slides back out on exit.
        AnimatedVisibility(
            visibleState = sheetState,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(
                animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
                initialOffsetY = { it },
            ) + fadeIn(
                animationSpec = tween(durationMillis = 180),
                initialAlpha = 0f,
            ),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis = 220, easing = FastOutLinearInEasing),
                targetOffsetY = { it },
            ) + fadeOut(
                animationSpec = tween(durationMillis = 200),
                targetAlpha = 0f,
            ),
        ) {
            // AnimatedVisibility keeps this sheet composed until the exit animation finishes, so
            // it stays on screen while it slides out.
            PlanLimitsSheet(
                limits = limits,
                serverNowMs = serverNowMs,
                maxHeight = sheetMaxHeight,
                onDismiss = close,
                onOpenStats = onOpenStats,
            )
        }
    }
}
