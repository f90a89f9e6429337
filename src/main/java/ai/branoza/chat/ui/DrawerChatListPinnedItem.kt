/*
 * Bundles the pinned chats, the selected chat id and the select, pin, rename and delete callbacks
 * so that a lazy list item can draw them all as one PinnedChatBlock.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DrawerChatListPinnedItem(
    private val pinned: List<ChatEntity>,
    private val selectedChat: String,
    private val onSelect: (String) -> Unit,
    private val onTogglePin: (ChatEntity) -> Unit,
    private val onRename: (ChatEntity) -> Unit,
    private val onDelete: (ChatEntity) -> Unit,
) {
    /**
     * The scope argument is unused; everything comes from the values captured when this object was
     * built.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PinnedChatBlock(
            pinned = pinned,
            selectedChat = selectedChat,
            onSelect = onSelect,
            onTogglePin = onTogglePin,
            onRename = onRename,
            onDelete = onDelete,
        )
    }
}
