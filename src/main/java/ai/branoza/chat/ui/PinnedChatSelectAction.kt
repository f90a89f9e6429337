/*
 * Zero-argument callback that selects a pinned chat by passing its localId to onSelect.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity

internal class PinnedChatSelectAction(
    private val onSelect: (String) -> Unit,
    private val chat: ChatEntity,
) : () -> Unit {
    override fun invoke() {
        onSelect(chat.localId)
    }
}
