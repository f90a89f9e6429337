/*
 * Builds the chat workspace drawer by passing the screen's shared state holders and callbacks into
 * ChatDrawerContent. The constructor receives mutable state owned by the caller, and invoke reads
 * the current values while wiring each drawer action to write that same state back. Actions that
 * touch the backend run on the given coroutine scope through UiChatCoordinator, and their failures
 * are written into the shared error state. Most navigation actions also close the drawer, either
 * in a separate launch or, for sync, before the work starts.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.BranozaLinks
import ai.branoza.chat.data.api.PlanLimits
import ai.branoza.chat.data.api.ProfileSummary
import ai.branoza.chat.data.api.UsageMode
import ai.branoza.chat.data.db.ChatEntity
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the chat workspace's modal drawer sheet. */
internal class ChatWorkspaceDrawerContent(
    val visibleChats: List<ChatEntity>,
    val currentChat: String?,
    val chatQuery: MutableState<String>,
    val accountId: String,
    val incognitoActive: MutableState<Boolean>,
    val incognitoChat: IncognitoChat,
    val message: MutableState<String>,
    val error: MutableState<String?>,
    val photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    val selectedChat: MutableState<String?>,
    val pendingComposerText: MutableState<String?>,
    val searchOpen: MutableState<Boolean>,
    val messageQuery: MutableState<String>,
    val matchIndex: MutableIntState,
    val actionsOpen: MutableState<Boolean>,
    val scope: CoroutineScope,
    val drawerState: DrawerState,
    val coordinator: UiChatCoordinator,
    val renameTarget: MutableState<String?>,
    val renameTitle: MutableState<String>,
    val renameOpen: MutableState<Boolean>,
    val deleteTarget: MutableState<String?>,
    val deleteOpen: MutableState<Boolean>,
    val unread: Int,
    val planLimits: PlanLimits?,
    val themeMode: String,
    val notificationsOpen: MutableState<Boolean>,
    val planDialogOpen: MutableState<Boolean>,
    val context: Context,
    val usageModeBusy: MutableState<Boolean>,
    val usageMode: MutableState<UsageMode?>,
    val onThemeMode: (String) -> Unit,
    val chats: State<List<ChatEntity>>,
    val busy: MutableState<Boolean>,
    val profile: MutableState<ProfileSummary?>,
) {
    /**
     * Called from inside the drawer sheet's column; the passed ColumnScope is needed only to build
     * the weight modifier at the end.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Values are read from the state holders at composition time, so changes to them cause
        // recomposition. The lambdas write to the same holders. For example, onNewChat clears the
        // composer, error, photo drafts, selection and search state, and sets matchIndex back to
        // -1.
        ChatDrawerContent(
            allChats = chats.value,
            visibleChats = visibleChats,
            selectedId = currentChat,
            chatQuery = chatQuery.value,
            onChatQueryChange = { chatQuery.value = it },
            busy = busy.value,
            accountId = accountId,
            onNewChat = {
                incognitoActive.value = false
                closeIncognito(incognitoChat)
                message.value = ""
                error.value = null
                photoDrafts.clear()
                selectedChat.value = null
                pendingComposerText.value = null
                searchOpen.value = false
                messageQuery.value = ""
                matchIndex.intValue = -1
                actionsOpen.value = false
                scope.launch { drawerState.close() }
            },
            onSelect = { id ->
                incognitoActive.value = false
                closeIncognito(incognitoChat)
                message.value = ""
                error.value = null
                scope.launch {
                    error.value = null
                    try {
                        // This runs in its own coroutine, alongside the launch below that closes
                        // the drawer. The drawer can therefore finish closing before the chat
                        // surface has loaded.
                        coordinator.loadChatSurface(accountId, id)
                        // The selection changes only after the load returns. A failed load keeps
                        // the previous chat selected, even though its composer text and error were
                        // already cleared.
                        selectedChat.value = id
                    } catch (exception: RuntimeException) {
                        // Only RuntimeException is caught here, so any other throwable reaches the
                        // scope uncaught.
                        error.value = errorMessage(exception)
                    }
                }
                scope.launch { drawerState.close() }
            },
            onSync = {
                scope.launch {
                    // close() suspends until the drawer has closed, so the sync below starts only
                    // after that.
                    drawerState.close()
                    // selectedChat is passed as the state holder itself rather than its value, so
                    // the sync can read or update the selection.
                    syncChatWorkspace(coordinator, accountId, selectedChat)
                }
            },
            onCloseDrawer = { scope.launch { drawerState.close() } },
            onTogglePin = { chat ->
                scope.launch {
                    try {
                        // The new value is the negation of the pinned flag on the entity the
                        // drawer passed in. For example, a chat shown as pinned=true requests
                        // false.
                        coordinator.setChatPinned(accountId, chat.localId, !chat.pinned)
                    } catch (exception: RuntimeException) {
                        // A failed pin toggle only sets the error text; no pinned state is changed
                        // locally.
                        error.value = errorMessage(exception)
                    }
                }
            },
            onRename = { chat ->
                renameTarget.value = chat.localId
                renameTitle.value = chat.title
                renameOpen.value = true
                scope.launch { drawerState.close() }
            },
            onDelete = { chat ->
                deleteTarget.value = chat.localId
                deleteOpen.value = true
                scope.launch { drawerState.close() }
            },
            profile = profile.value,
            unreadCount = unread,
            planLimits = planLimits,
            usageMode = usageMode.value,
            usageModeBusy = usageModeBusy.value,
            themeMode = themeMode,
            onNotifications = { notificationsOpen.value = true },
            onPlan = { planDialogOpen.value = true },
            onBilling = {
                openExternalUrl(context, error, BranozaLinks.billing(coordinator.session.baseUrl))
            },
            onSupport = {
                openExternalUrl(context, error, BranozaLinks.support(coordinator.session.baseUrl))
            },
            onUsageMode = { mode ->
                scope.launch {
                    // The busy flag is raised before the request is sent, and the drawer receives
                    // it as usageModeBusy.
                    usageModeBusy.value = true
                    try {
                        // The shared mode is replaced only by what the coordinator returns, not by
                        // the mode that was requested.
                        usageMode.value = coordinator.updateUsageMode(mode)
                    } catch (exception: RuntimeException) {
                        // On failure the previous usage mode stays unchanged.
                        error.value = errorMessage(exception)
                    } finally {
                        // Because this clear is in finally, the flag resets after a success, a
                        // caught failure, or any other exception, including cancellation.
                        usageModeBusy.value = false
                    }
                }
            },
            onThemeMode = onThemeMode,
            onSettings = {
                openExternalUrl(context, error, BranozaLinks.app(coordinator.session.baseUrl, "/settings"))
            },
            modifier = with(columnScope) { Modifier.weight(1f) },
        )
    }
}
