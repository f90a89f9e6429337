/*
 * Enqueues a user message, its assistant counterpart and an outbox operation only while the
 * caller's captured state still holds. run checks, in order, the session generation, the stored
 * chat row, and the full message list together with a zero moderated count. Any mismatch throws
 * IllegalStateException before anything is written.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity

class EnqueueMessageTask(
    private val coordinator: UiChatCoordinator,
    private val accountId: String,
    private val generation: Long,
    private val chatId: String,
    private val chat: ChatEntity,
    private val history: List<MessageEntity>,
    private val user: MessageEntity,
    private val assistant: MessageEntity,
    private val operation: OutboxEntity,
    private val content: String,
    private val now: Long,
) {
    suspend fun run() {
        check(coordinator.session.isCurrent(accountId, generation)) { "Сессия изменилась" }
        check(coordinator.dao.getChat(accountId, chatId) == chat) { "История изменилась или недоступна; повторите попытку" }
        check(
            coordinator.dao.getMessages(accountId, chatId) == history &&
                coordinator.dao.moderatedMessages(accountId, chatId) == 0,
        ) { "История изменилась или недоступна; повторите попытку" }
        coordinator.dao.enqueueMessage(user, assistant, operation)
        // A first message names the chat, so content of 200 characters gives an 80-character
        // title; otherwise the stored title is kept.
        val title = if (history.isEmpty()) content.take(80) else chat.title
        check(coordinator.dao.updateChatTitleIfVisible(accountId, chatId, title, now) == 1)
    }
}
