/*
 * Wraps the call that leaves incognito mode as a no-argument function, so it can be passed around
 * as a click callback.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap

private class ChatWorkspaceLeaveIncognitoAction(
    private val incognitoActive: MutableState<Boolean>,
    private val incognitoChat: IncognitoChat,
    private val message: MutableState<String>,
    private val error: MutableState<String?>,
    private val photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    private val currentChat: String?,
    private val selectedChat: MutableState<String?>,
    private val chats: State<List<ChatEntity>>,
) : Function0<Unit> {
    /**
     * currentChat is the value captured when the action was built, while the state holders are
     * read and written at the moment of the call.
     */
    override fun invoke() {
        leaveIncognitoChat(
            incognitoActive, incognitoChat, message, error, photoDrafts, currentChat, selectedChat, chats)
    }
}
