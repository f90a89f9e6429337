/*
 * Packages the chat rename opener as a no-argument function whose chat id, entity and dialog state
 * holders are fixed when the action is built.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity
import androidx.compose.runtime.MutableState

private class ChatWorkspaceRenameAction(
    private val chatId: String?,
    private val chatEntity: ChatEntity?,
    private val renameTarget: MutableState<String?>,
    private val renameTitle: MutableState<String>,
    private val renameOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        openChatRename(chatId, chatEntity, renameTarget, renameTitle, renameOpen)
    }
}
