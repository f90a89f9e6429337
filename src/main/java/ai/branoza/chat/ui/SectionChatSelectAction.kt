package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity

/** Selects [chat] from a section of the drawer list. */
internal class SectionChatSelectAction(
    private val onSelect: (String) -> Unit,
    private val chat: ChatEntity,
) : () -> Unit {
    /**
     * onSelect receives the chat's localId, not the entity.
     */
    override fun invoke() { onSelect(chat.localId) }
}
