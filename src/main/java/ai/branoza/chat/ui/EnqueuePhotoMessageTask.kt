/*
 * Runs the same guarded enqueue as the text task, but also writes a photo attachment and its
 * upload record alongside the message pair and the outbox operation. The session, chat row,
 * history and moderation checks all run before any write, so a stale snapshot throws
 * IllegalStateException instead of enqueuing.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity
import ai.branoza.chat.data.db.PhotoUploadEntity

class EnqueuePhotoMessageTask(
    private val coordinator: UiChatCoordinator,
    private val accountId: String,
    private val generation: Long,
    private val chatId: String,
    private val chat: ChatEntity,
    private val history: List<MessageEntity>,
    private val user: MessageEntity,
    private val assistant: MessageEntity,
    private val operation: OutboxEntity,
    private val attachment: AttachmentEntity,
    private val upload: PhotoUploadEntity,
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
        coordinator.dao.enqueuePhotoMessage(user, assistant, operation, attachment, upload)
        // Empty history marks the first message, so the first 80 characters of the caption become
        // the chat title.
        val title = if (history.isEmpty()) content.take(80) else chat.title
        check(coordinator.dao.updateChatTitleIfVisible(accountId, chatId, title, now) == 1)
    }
}
