package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity

// Maps a lazy-list index to the caller's key for the chat at that index.
internal class ChatItemKeyAlt(
    private val key: (ChatEntity) -> Any?,
    private val items: List<ChatEntity>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so items must be the list the lazy
     * list was sized from.
     */
    override fun invoke(index: Int) = key(items[index])
}
