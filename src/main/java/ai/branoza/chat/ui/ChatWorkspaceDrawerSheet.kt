package ai.branoza.chat.ui

import ai.branoza.chat.data.api.PlanLimits
import ai.branoza.chat.data.api.ProfileSummary
import ai.branoza.chat.data.api.UsageMode
import ai.branoza.chat.data.db.ChatEntity
import android.content.Context
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every piece of workspace state the drawer can change, so drawer callbacks write straight
 * into the caller's state holders.
 */
private class ChatWorkspaceDrawerSheet(
    private val palette: BranozaPalette,
    private val drawerWidth: Dp,
    private val visibleChats: List<ChatEntity>,
    private val currentChat: String?,
    private val chatQuery: MutableState<String>,
    private val accountId: String,
    private val incognitoActive: MutableState<Boolean>,
    private val incognitoChat: IncognitoChat,
    private val message: MutableState<String?>,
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
        // Width comes from the caller, and both colours come from palette so the sheet follows the
        // theme.
        ModalDrawerSheet(
            Modifier
                .width(drawerWidth),
            drawerContainerColor = palette.surface,
            drawerContentColor = palette.textPrimary,
        ) {
            ChatDrawer(
                chats = visibleChats,
                currentId = currentChat,
                chatQuery = chatQuery.value,
                onQueryChange = { chatQuery.value = it },
                onOpen = { id ->
                    if (incognitoActive.value) {
                        // Opening a saved chat ends incognito first, so the throwaway
                        // conversation, status texts and photo drafts never carry over into the
                        // chosen chat.
                        incognitoChat.clear()
                        incognitoActive.value = false
                        message.value = null
                        error.value = null
                        photoDrafts.clear()
                    }
                    selectedChat.value = id
                    scope.launch { drawerState.close() }
                },
                onIncognito = {
                    if (incognitoActive.value) {
                        // When incognito is on, this button only turns it off and clears its chat;
                        // the selection and composer state stay as they are.
                        incognitoChat.clear()
                        incognitoActive.value = false
                    } else {
                        // Entering incognito starts from an empty state: no selected chat, no
                        // pending text, search closed with no query at match 0, no drafts and no
                        // status texts.
                        incognitoChat.clear()
                        incognitoActive.value = true
                        selectedChat.value = null
                        pendingComposerText.value = null
                        planDialogOpen.value = false
                        searchOpen.value = false
                        messageQuery.value = ""
                        matchIndex.intValue = 0
                        actionsOpen.value = false
                        photoDrafts.clear()
                        message.value = null
                        error.value = null
                    }
                    scope.launch { drawerState.close() }
                },
                onNew = {
                    if (incognitoActive.value) {
                        // Leaves incognito the same way the toggle does, then applies the same
                        // reset as entering incognito, so a new chat opens blank.
                        incognitoChat.clear()
                        incognitoActive.value = false
                    }
                    selectedChat.value = null
                    pendingComposerText.value = null
                    planDialogOpen.value = false
                    searchOpen.value = false
                    messageQuery.value = ""
                    matchIndex.intValue = 0
                    actionsOpen.value = false
                    photoDrafts.clear()
                    message.value = null
                    error.value = null
                    scope.launch { drawerState.close() }
                },
                onRename = { id, title ->
                    renameTarget.value = id
                    renameTitle.value = title
                    renameOpen.value = true
                },
                onDelete = { id ->
                    deleteTarget.value = id
                    deleteOpen.value = true
                },
                unread = unread,
                planLimits = planLimits,
                themeMode = themeMode,
                onOpenNotifications = { notificationsOpen.value = true },
                onOpenPricing = { planDialogOpen.value = true },
                usageModeBusy = usageModeBusy.value,
                usageMode = usageMode.value,
                onUsageModeChange = { mode ->
                    scope.launch {
                        // The busy flag is set before the request and cleared in finally, so it
                        // drops on success, failure and cancellation alike.
                        usageModeBusy.value = true
                        try {
                            // The stored mode is the one the coordinator returns, not the
                            // requested one; drafts are cleared only after the update succeeds.
                            val applied = coordinator.updateUsageMode(accountId, mode)
                            usageMode.value = applied
                            photoDrafts.clear()
                            message.value = if (applied == UsageMode.PC) {
                                "Сервер может открывать файлы на вашем ПК."
                            } else {
                                "Сервер не может открывать файлы на вашем ПК."
                            }
                        } catch (_: Exception) {
                            // On failure, the previous mode and the drafts are left unchanged and
                            // only the error text is set.
                            error.value = "Не удалось включить режим ПК для компьютера."
                        } finally {
                            usageModeBusy.value = false
                        }
                    }
                },
                onThemeMode = onThemeMode,
                onForgetAccount = { coordinator.forgetAccount(accountId) },
                onLogout = {
                    incognitoChat.clear()
                    photoDrafts.clear()
                    coordinator.deleteAllChats()
                    coordinator.clearNotifications()
                    coordinator.clearSync()
                    coordinator.clearOutgoing()
                    coordinator.forgetDevice()
                    coordinator.clearTokens()
                    incognitoActive.value = false
                    selectedChat.value = null
                    pendingComposerText.value = null
                    searchOpen.value = false
                    messageQuery.value = ""
                    matchIndex.intValue = 0
                    actionsOpen.value = false
                    scope.launch { drawerState.close() }
                    busy.value = false
                    error.value = null
                    message.value = null
                    profile.value = null
                },
            )
        }
    }
}
