/*
 * Renders one lazy-list chat row by index: it looks up the entity, marks it selected when its
 * localId equals selectedChat, and hands ChatRow a row-bound select action plus the shared pin,
 * rename and delete callbacks.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChatItemContent(
    private val items: List<ChatEntity>,
    private val selectedChat: String,
    private val onSelect: (String) -> Unit,
    private val onTogglePin: (ChatEntity) -> Unit,
    private val onRename: (ChatEntity) -> Unit,
    private val onDelete: (ChatEntity) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val row = items[index]
        val selected = row.localId == selectedChat
        // The select action is bound to this row and rebuilt when onSelect or the row changes.
        val onSelectRow = remember(onSelect, row) { SectionChatSelectAction(onSelect, row) }
        // ChatRow receives the pin, rename and delete callbacks unchanged; only onSelect is
        // wrapped per row.
        ChatRow(
            row = row,
            selected = selected,
            onSelect = onSelectRow,
            onTogglePin = onTogglePin,
            onRename = onRename,
            onDelete = onDelete,
        )
    }
}
