/*
 * Builds the chat workspace's modal navigation drawer: a sheet that hosts the drawer content and,
 * below it, a log-out row. The class only collects the workspace's state holders and callbacks at
 * construction and forwards them all to ChatWorkspaceDrawerContent, and invoking it during
 * composition emits the sheet. The log-out action writes to the same state holders the host owns,
 * so clearing them here resets what the host renders, while the logout itself runs in a coroutine
 * on the given scope.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.PlanLimits
import ai.branoza.chat.data.api.ProfileSummary
import ai.branoza.chat.data.api.UsageMode
import ai.branoza.chat.data.db.ChatEntity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState, MutableIntState and SnapshotStateMap fields are the host's own holders, so
 * writes made here are seen wherever the host reads them. Plain values such as currentChat,
 * unread, planLimits and themeMode stay fixed for the life of the instance, so a change to them
 * needs a new instance.
 */
internal class ChatWorkspaceDrawerSheet(
    private val palette: BranozaPalette,
    private val drawerWidth: Dp,
    private val visibleChats: List<ChatEntity>,
    private val currentChat: String?,
    private val chatQuery: MutableState<String>,
    private val accountId: String,
    private val incognitoActive: MutableState<Boolean>,
    private val incognitoChat: IncognitoChat,
    private val message: MutableState<String>,
    private val error: MutableState<String?>,
    private val photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    private val selectedChat: MutableState<String?>,
    private val pendingComposerText: MutableState<String?>,
    private val searchOpen: MutableState<Boolean>,
    private val messageQuery: MutableState<String>,
    private val matchIndex: MutableIntState,
    private val actionsOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val coordinator: UiChatCoordinator,
    private val renameTarget: MutableState<String?>,
    private val renameTitle: MutableState<String>,
    private val renameOpen: MutableState<Boolean>,
    private val deleteTarget: MutableState<String?>,
    private val deleteOpen: MutableState<Boolean>,
    private val unread: Int,
    private val planLimits: PlanLimits?,
    private val themeMode: String,
    private val notificationsOpen: MutableState<Boolean>,
    private val planDialogOpen: MutableState<Boolean>,
    private val context: Context,
    private val usageModeBusy: MutableState<Boolean>,
    private val usageMode: MutableState<UsageMode?>,
    private val onThemeMode: (String) -> Unit,
    private val chats: State<List<ChatEntity>>,
    private val busy: MutableState<Boolean>,
    private val profile: MutableState<ProfileSummary?>,
) {
    @Composable
    operator fun invoke() {
        // The sheet is as wide as drawerWidth and takes its surface and text colours from the
        // palette.
        ModalDrawerSheet(
            Modifier
                .width(drawerWidth),
            drawerContainerColor = palette.surface,
            drawerContentColor = palette.textPrimary,
        ) {
            // The drawer itself; the log-out row stays under it at the bottom of the sheet.
            ChatWorkspaceDrawerContent(
                visibleChats, currentChat, chatQuery, accountId, incognitoActive, incognitoChat, message, error,
                photoDrafts, selectedChat, pendingComposerText, searchOpen, messageQuery, matchIndex, actionsOpen,
                scope, drawerState, coordinator, renameTarget, renameTitle, renameOpen, deleteTarget, deleteOpen,
                unread, planLimits, themeMode, notificationsOpen, planDialogOpen, context, usageModeBusy, usageMode,
                onThemeMode, chats, busy, profile,
            )(this)
            // Clears the incognito chat, photo drafts, selection, pending composer text, search
            // and action menu, so no draft or search from this account is left in the shared
            // state. The coroutine is only launched, not awaited: busy, error, message and profile
            // are reset right away in the click handler, without waiting for the drawer to close
            // or the logout to finish.
            val onLogout = {
                    incognitoChat.clear()
                    photoDrafts.clear()
                    incognitoActive.value = false
                    selectedChat.value = null
                    pendingComposerText.value = null
                    searchOpen.value = false
                    messageQuery.value = ""
                    matchIndex.intValue = 0
                    actionsOpen.value = false
                    // Closes the drawer, then logs out; the host shows the login form once the identity
                    // is gone.
                    scope.launch(block = closeDrawerAndLogout(drawerState, coordinator))
                    busy.value = false
                    error.value = null
                    message.value = ""
                    profile.value = null
            }
            // Drawn in the palette's danger colour. The whole padded, full-width row is the click
            // target and is announced to accessibility services as a button.
            Text(
                text = "Выйти",
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(role = Role.Button, onClick = onLogout)
                    .padding(horizontal = 24.dp, vertical = 14.dp),
                color = palette.danger,
                fontSize = 14.sp,
            )
        }
    }
}
