package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity

/**
 * Maps a lazy-list index to the caller's content type for the chat at that index.
 */
internal class ChatItemContentTypeAlt(
    private val contentType: (ChatEntity) -> Any?,
    private val items: List<ChatEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
