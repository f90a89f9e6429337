package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the drawer list back to the top.
 */
internal suspend fun scrollListToTop(listState: LazyListState) {
    // Suspends until the animated scroll ends, so it must run inside a coroutine.
    listState.animateScrollToItem(0)
}
