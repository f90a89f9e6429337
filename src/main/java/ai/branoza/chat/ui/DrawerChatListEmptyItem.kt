/*
 * Fills a lazy list item with the no-matches state, whose reset empties the search query.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class DrawerChatListEmptyItem(
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // fillParentMaxSize exists only in LazyItemScope, so it is applied inside with(scope).
        NoMatchesState(
            onReset = { onQueryChange("") },
            modifier = with(scope) { Modifier.fillParentMaxSize() },
        )
    }
}
