/*
 * Writes a photo message pair with its outbox operation and attachment only while the session,
 * chat row and history still equal the caller's snapshot and no messages are moderated. Any
 * mismatch throws IllegalStateException before the write.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.OutboxEntity

internal suspend fun UiChatCoordinator.enqueueUploadedPhotoMessages(
    accountId: String, generation: Long, chatId: String, chat: ChatEntity,
    history: List<MessageEntity>, user: MessageEntity,
    assistant: MessageEntity, operation: OutboxEntity,
    attachment: AttachmentEntity, content: String, now: Long,
) {
    check(session.isCurrent(accountId, generation)) { "Сессия изменилась" }
    check(dao.getChat(accountId, chatId) == chat) {
        "История изменилась или недоступна; повторите попытку"
    }
    check(dao.getMessages(accountId, chatId) == history) {
        "История изменилась или недоступна; повторите попытку"
    }
    check(dao.moderatedMessages(accountId, chatId) == 0) {
        "История изменилась или недоступна; повторите попытку"
    }
    dao.enqueueUploadedPhotoMessage(user, assistant, operation, attachment)
    // An empty history takes the first 80 characters of content as title. The update must touch
    // exactly one row.
    val title = if (history.isEmpty()) content.take(80) else chat.title
    check(dao.updateChatTitleIfVisible(accountId, chatId, title, now) == 1)
}
