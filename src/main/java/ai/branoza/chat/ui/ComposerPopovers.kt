package ai.branoza.chat.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Общий «вход» всплывающих карточек композера: плавное появление и плавный уезд.
 * Состояние стартует с false и сразу получает targetState = true, поэтому
 * AnimatedVisibility проигрывает вход (fadeIn+scaleIn); выход — fadeOut+scaleOut.
 */
@Composable
fun PopoverEntrance(content: @Composable () -> Unit) {
    // Starting at false with target true makes the enter animation play on first composition;
    // remember keeps it from replaying on recomposition.
    val state = remember { MutableTransitionState(false).apply { targetState = true } }
    // Exit is faster than enter: 100/120 ms versus 160/180 ms, both scaling from 0.97.
    AnimatedVisibility(
        visibleState = state,
        enter = fadeIn(tween(160), initialAlpha = 0f) +
            scaleIn(tween(180), initialScale = 0.97f),
        exit = fadeOut(tween(100), targetAlpha = 0f) +
            scaleOut(tween(120), targetScale = 0.97f),
    ) { content() }
}
