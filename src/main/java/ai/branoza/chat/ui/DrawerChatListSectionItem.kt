/*
 * Draws a section's title header as a lazy list item, passing 10 dp for index 0 and 14 dp for
 * every later index.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class DrawerChatListSectionItem(
    private val section: ChatSection,
    private val index: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SectionHeader(section.title, if (index == 0) 10f.dp else 14f.dp)
    }
}
