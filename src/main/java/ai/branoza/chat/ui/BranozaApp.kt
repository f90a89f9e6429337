/*
 * Builds the signed-in chat workspace. The composable creates every state holder, collects the
 * chat, model, message, attachment and upload flows from the dao, and passes the same holders to
 * the drawer sheet, the chat content and the dialogs. The top-level functions below are the
 * actions those screens call. They validate input, write the shared holders, and launch
 * coordinator work in the composable's scope, reporting failures through the single error slot.
 * Preferences are restored once before the model fallback may pick a model, and restoredState
 * enforces that order. SpeechController reads answers aloud, and VoiceInputController dictates
 * into the same composer text that submit sends.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.AppForeground
import ai.branoza.chat.data.api.AuthResult
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.BranozaLinks
import ai.branoza.chat.data.api.ProfileSummary
import ai.branoza.chat.data.api.UsageMode
import ai.branoza.chat.data.api.VoiceReadiness
import ai.branoza.chat.data.api.VoiceRecorderState
import ai.branoza.chat.data.api.VoiceStream
import ai.branoza.chat.data.api.appendRecognized
import ai.branoza.chat.data.api.loadUnreadCount
import ai.branoza.chat.data.api.loadUsageMode
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.ModelEntity
import ai.branoza.chat.data.db.reasoningLadder
import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The chat workspace of a signed-in account: the drawer with the chat list and account footer,
 * the chat screen, its dialogs and the coordinator's notices. Every state holder the drawer and
 * the chat screen write lives here.
 */
@Composable
internal fun BranozaApp(
    coordinator: UiChatCoordinator,
    accountId: String,
    darkTheme: Boolean,
    themeMode: String,
    onModeChange: (String) -> Unit,
) {
    // The context serves the microphone permission check, the speech and voice controllers,
    // sharing, and opening links.
    val context = LocalContext.current
    val palette = branoza
    // Every action below launches in this scope, so its jobs are cancelled when BranozaApp leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val dao = coordinator.dao
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // The dao flows are rebuilt when the account changes. Until their first emission the lists are
    // empty, so currentChat resolves to null for that moment.
    val chatsState = remember(accountId) { dao.observeChats(accountId) }.collectAsState(emptyList())
    val modelsState = remember(accountId) { dao.observeModels(accountId) }.collectAsState(emptyList())
    val streamStatusState = coordinator.streamStatus.collectAsState()
    val notice by coordinator.notice.collectAsState()
    val schedulingNotice by coordinator.schedulingNotice.collectAsState()

    // These four holders use rememberSaveable, so they survive recreation. The plain remember
    // holders below start over instead.
    val selectedChatState = rememberSaveable { mutableStateOf<String?>(null) }
    // This is the composer text. submit and submitIncognito send it, and dictation writes into it
    // through VoiceInputController's onDraft.
    val messageState = rememberSaveable { mutableStateOf("") }
    val selectedModelState = rememberSaveable { mutableStateOf<String?>(null) }
    val reasoningLevelState = rememberSaveable { mutableStateOf<String?>(null) }
    // The last chat and the model choices are read from the preferences once per account.
    val restoredState = rememberSaveable { mutableStateOf(false) }
    // This is the single error slot shared by every action; null means no error is shown.
    val errorState = remember { mutableStateOf<String?>(null) }
    // While this is true, submit ignores taps. submit, resend and branchFromEdit each set it for
    // their running job.
    val busyState = remember { mutableStateOf(false) }
    // This guards stopActiveGeneration against a second stop while one is still running.
    val stoppingState = remember { mutableStateOf(false) }
    val historyLoadingState = remember { mutableStateOf(false) }
    // This holds the local id of the answer being regenerated. While it is non-null,
    // regenerateMessage refuses another request.
    val regeneratingIdState = remember { mutableStateOf<String?>(null) }
    // This is the text for the branch chat's composer. The LaunchedEffect below consumes it once
    // that chat is open.
    val pendingComposerTextState = remember { mutableStateOf<String?>(null) }
    // Photo drafts are keyed by chat local id, with "" standing for the new-chat screen
    // (currentChat null). submit, startNewChat, startIncognito and leaveIncognitoChat all remove
    // entries by that same key.
    val photoDrafts = remember { mutableStateMapOf<String, ComposerAttachment>() }
    // This is the draft key that was current when the picker opened. The picker result reads it
    // and then clears it.
    val pickerTargetState = remember { mutableStateOf<String?>(null) }
    val searchOpenState = remember { mutableStateOf(false) }
    val messageQueryState = remember { mutableStateOf("") }
    val matchIndexState = remember { mutableIntStateOf(0) }
    val actionsOpenState = remember { mutableStateOf(false) }
    val chatQueryState = remember { mutableStateOf("") }
    // The rename and delete dialogs each keep a target chat id next to an open flag. Confirm and
    // dismiss clear both.
    val renameTargetState = remember { mutableStateOf<String?>(null) }
    val renameTitleState = remember { mutableStateOf("") }
    val renameOpenState = remember { mutableStateOf(false) }
    val deleteTargetState = remember { mutableStateOf<String?>(null) }
    val deleteOpenState = remember { mutableStateOf(false) }
    // The resend dialog's text, model and uncertain flag are filled by requestResend before the
    // open flag is set.
    val resendTextState = remember { mutableStateOf<String?>(null) }
    val resendModelState = remember { mutableStateOf<String?>(null) }
    val resendUncertainState = remember { mutableStateOf(false) }
    val resendOpenState = remember { mutableStateOf(false) }
    // The message being edited is held here. branchFromEdit reads it and clears it, and so does
    // dismissing the dialog.
    val editTargetState = remember { mutableStateOf<MessageEntity?>(null) }
    val editTextState = remember { mutableStateOf("") }
    val editOpenState = remember { mutableStateOf(false) }
    val notificationsOpenState = remember { mutableStateOf(false) }
    val planDialogOpenState = remember { mutableStateOf(false) }
    val usageModeBusyState = remember { mutableStateOf(false) }
    val usageModeState = remember { mutableStateOf<UsageMode?>(null) }
    val profileState = remember { mutableStateOf<ProfileSummary?>(null) }
    // The unread count shown in the drawer footer. The drawer loading effect and the notifications
    // inbox both update it.
    val unreadState = remember { mutableIntStateOf(0) }

    // While incognito is on, submit returns without sending and the model fallback leaves out
    // "auto".
    val incognitoActiveState = remember { mutableStateOf(false) }
    // One incognito conversation exists per coordinator, since the coordinator is this remember's
    // key. Its flows are collected just below.
    val incognitoChat = remember(coordinator) { IncognitoChat(coordinator.session) }
    val incognitoMessagesState = incognitoChat.messages.collectAsState()
    val incognitoBusyState = incognitoChat.busy.collectAsState()
    val incognitoErrorState = incognitoChat.error.collectAsState()

    // The speech controller is remembered without keys and released by the DisposableEffect
    // further down.
    val speech = remember { SpeechController(context) }
    // The callback writes recognized text straight into the composer state. That is the same text
    // the readiness effect below feeds back to observe.
    val speechInput = remember(coordinator) {
        VoiceInputController(context, coordinator.session, scope) { messageState.value = it }
    }
    // The permission state starts from the current grant and is updated by the launcher's result
    // only.
    var audioPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // A denial puts a message in the error slot. A grant starts dictation from the current
    // composer text.
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        audioPermissionGranted = granted
        // The mic was tapped to dictate, so a grant starts right away.
        if (granted) speechInput.start(messageState.value) else errorState.value = "Нет доступа к микрофону."
    }
    // The chosen photo goes to the draft of the chat that was open when picking began, and
    // uploads at once; a draft that did not reach the server is sent with its message later.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val target = pickerTargetState.value
        // The target is cleared before the check, so a cancelled pick (a null uri) also forgets
        // it.
        pickerTargetState.value = null
        if (uri != null && target != null) {
            // A new pick replaces the chat's draft outright. An upload still running for an older
            // photo then stops changing it, because uploadPhotoDraft matches drafts by uri.
            photoDrafts[target] = ComposerAttachment(uri, progress = 0f)
            scope.launch { uploadPhotoDraft(coordinator, accountId, photoDrafts, target, uri, scope) }
        }
    }

    // The chat list as of this composition. currentChat, the rename and delete lookups and the
    // drawer filter all read it.
    val chats = chatsState.value
    // A selection whose chat is gone (deleted, or another account's) shows the new-chat screen.
    val currentChat = selectedChatState.value?.takeIf { id -> chats.any { it.localId == id } }
    // The open chat's row, or null on the new-chat screen. Branching, regenerating and diagrams
    // need its server id.
    val openChatEntity = chats.firstOrNull { it.localId == currentChat }
    // The visible limit resets to 100 whenever another chat opens, because currentChat is this
    // remember's key.
    val messageLimitState = remember(currentChat) { mutableIntStateOf(100) }
    // One row more than the visible limit, so the transcript can tell that older messages exist.
    val recentMessages by remember(accountId, currentChat, messageLimitState.intValue) {
        // The limit is one of the keys, so raising it builds a new query. For example, a limit of
        // 200 asks for 201 rows.
        currentChat?.let { dao.observeRecentMessages(accountId, it, messageLimitState.intValue + 1) }
            ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    // Attachments and uploads of the open chat. Without a chat, both are fixed empty flows.
    val attachments by remember(accountId, currentChat) {
        currentChat?.let { dao.observeChatAttachments(accountId, it) } ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    val uploads by remember(accountId, currentChat) {
        currentChat?.let { dao.observeChatPhotoUploads(accountId, it) } ?: flowOf(emptyList())
    }.collectAsState(emptyList())
    // Rows of the previous chat can stay in the state until the new chat's query answers.
    val messages = recentMessages.filter { it.chatLocalId == currentChat }
    // Attachments are grouped under the local id of their message, so a message with no
    // attachments has no entry.
    val attachmentsByMessage = remember(attachments) { attachments.groupBy { it.messageLocalId } }
    // associateBy keeps the last upload when two share one attachment id.
    val uploadsByAttachment = remember(uploads) { uploads.associateBy { it.attachmentLocalId } }
    // The newest upload drives the progress strip. The strip shows while that upload's state is
    // anything but "complete".
    val latestUpload = uploads.lastOrNull()
    val messageMatches = remember(messages, messageQueryState.value) {
        findMessageMatches(messages, messageQueryState.value)
    }
    // This is true while any loaded message has an in-flight status. regenerateMessage refuses to
    // run while it holds.
    val streaming = messages.any { it.status in InFlightStatuses }

    val models = modelsState.value
    // A model counts as auto only by the id "auto". Its reasoning levels come from the model row's
    // reasoningLadder.
    val modelOptions = remember(models) {
        models.map {
            ModelOption(
                id = it.id,
                displayName = it.displayName,
                company = it.company,
                iconKey = it.displayIcon,
                priceInput = it.priceInput,
                priceOutput = it.priceOutput,
                reasoningLevels = it.reasoningLadder(),
                isAuto = it.id == "auto",
                available = it.available,
                requiredTier = it.requiredTier,
            )
        }
    }
    // This is null while the chosen id is missing from the catalogue, and reasoningLevels is then
    // empty.
    val selectedModelEntity = models.firstOrNull { it.id == selectedModelState.value }
    val reasoningLevels = selectedModelEntity?.reasoningLadder().orEmpty()
    // A stored level is sent only if the selected model offers it. For example, a stored "high"
    // with a model lacking "high" sends null. The state keeps "high", so switching back to a model
    // that has it sends it again.
    val effectiveReasoning = reasoningLevelState.value?.takeIf { it in reasoningLevels }
    val planLimits = rememberPlanLimits(coordinator.session)

    // The effect runs when the account key changes. Once restoredState is true it does nothing,
    // even for a later account.
    LaunchedEffect(accountId) {
        if (restoredState.value) return@LaunchedEffect
        // first() takes one emission of the preferences flow. A null row leaves every slot as it
        // was.
        val preferences = dao.observePreferences(accountId).first()
        // Only empty slots are filled, so a value kept by rememberSaveable wins over the stored
        // preference.
        if (selectedChatState.value == null) selectedChatState.value = preferences?.lastChatLocalId
        if (selectedModelState.value == null) selectedModelState.value = preferences?.selectedModelId
        if (reasoningLevelState.value == null) reasoningLevelState.value = preferences?.reasoningLevel
        restoredState.value = true
    }
    // Without a usable choice the first available model (the catalogue's order) is taken;
    // incognito sends no auto model, as startIncognito says.
    LaunchedEffect(models, restoredState.value, incognitoActiveState.value) {
        // Waiting for the restore keeps this fallback from replacing a stored model before it has
        // been read.
        if (!restoredState.value || models.isEmpty()) return@LaunchedEffect
        val usable = models.filter { it.available && !(incognitoActiveState.value && it.id == "auto") }
        // For example, a selection of "auto" with incognito on is not usable, so the first
        // available non-auto model is taken. With no usable model at all, the selection becomes
        // null.
        if (usable.none { it.id == selectedModelState.value }) selectedModelState.value = usable.firstOrNull()?.id
    }
    // A chat opened without its whole history (restored on start, or a new branch) loads it here.
    LaunchedEffect(accountId, currentChat) {
        val chatId = currentChat ?: return@LaunchedEffect
        // Only a chat whose row says historyComplete == false loads history. A missing row, true
        // or null all skip.
        if (chatsState.value.firstOrNull { it.localId == chatId }?.historyComplete != false) return@LaunchedEffect
        historyLoadingState.value = true
        try {
            // A non-null text from syncFailureMessage is shown. A thrown failure goes through
            // errorMessage instead.
            syncFailureMessage(coordinator.loadFullHistory(accountId, chatId))?.let { errorState.value = it }
        } catch (cause: CancellationException) {
            // Cancellation is rethrown, so opening another chat ends the load without showing an
            // error.
            throw cause
        } catch (cause: Exception) {
            errorState.value = errorMessage(cause)
        } finally {
            // The loading flag is cleared on success, failure and cancellation alike.
            historyLoadingState.value = false
        }
    }
    // Text handed over for a chat (the edited message of a new branch) fills the composer once
    // that chat is open.
    LaunchedEffect(currentChat, pendingComposerTextState.value) {
        // When nothing is pending, the effect does nothing.
        val pending = pendingComposerTextState.value ?: return@LaunchedEffect
        // currentChat is non-null only once the chat is in the list. The pending text therefore
        // waits until the branch chat has arrived and is the selected one.
        if (currentChat != null && currentChat == selectedChatState.value) {
            messageState.value = pending
            // Clearing the pending text makes the fill happen once. Later composer edits are then
            // not overwritten.
            pendingComposerTextState.value = null
        }
    }
    // Profile, usage mode and unread count for the drawer footer: loaded once, then on each opening.
    val drawerOpening = drawerState.targetValue == DrawerValue.Open
    LaunchedEffect(accountId, drawerOpening) {
        // The effect runs on first composition while the profile is null, and again each time the
        // drawer opens. A load result that comes back null keeps the value shown before.
        if (!drawerOpening && profileState.value != null) return@LaunchedEffect
        coordinator.session.loadProfile()?.let { profileState.value = it }
        coordinator.session.loadUsageMode()?.let { usageModeState.value = it }
        coordinator.session.loadUnreadCount()?.let { unreadState.intValue = it.count }
    }
    LaunchedEffect(speechInput) {
        speechInput.checkReadiness()
        // Every composer change reaches observe, including the text the controller wrote itself.
        // observe tells these apart by comparing with what it last wrote.
        snapshotFlow { messageState.value }.collect { speechInput.observe(it) }
    }
    // Each return to the foreground syncs chats, models, unknown sends and the open chat.
    val backgroundSync = rememberUpdatedState<() -> Unit> {
        scope.launch { syncChatWorkspace(coordinator, accountId, selectedChatState) }
    }
    LaunchedEffect(accountId) {
        // Collection restarts when the account changes and stops when BranozaApp leaves the
        // composition. Only positive resume counts trigger a sync.
        AppForeground.resumes.collect(BackgroundSyncCollector(backgroundSync))
    }
    DisposableEffect(speech, speechInput, incognitoChat) {
        // Changing any key or leaving the composition releases the speech engine and the voice
        // stream, and clears the incognito conversation.
        onDispose {
            speech.release()
            speechInput.release()
            incognitoChat.clear()
        }
    }

    val configuration = LocalConfiguration.current
    // The drawer takes 86% of the screen width, capped at 360dp. For example, 400dp gives 344dp
    // and 480dp gives 360dp.
    val drawerWidth = min(configuration.screenWidthDp.dp * 0.86f, 360.dp)
    // Both ChatWorkspaceDrawerSheet and ChatWorkspaceContent return a composable that is invoked
    // at once. They write the holders passed here, not copies.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ChatWorkspaceDrawerSheet(
                palette = palette,
                drawerWidth = drawerWidth,
                visibleChats = filterChats(chats, chatQueryState.value),
                currentChat = currentChat,
                chatQuery = chatQueryState,
                accountId = accountId,
                incognitoActive = incognitoActiveState,
                incognitoChat = incognitoChat,
                message = messageState,
                error = errorState,
                photoDrafts = photoDrafts,
                selectedChat = selectedChatState,
                pendingComposerText = pendingComposerTextState,
                searchOpen = searchOpenState,
                messageQuery = messageQueryState,
                matchIndex = matchIndexState,
                actionsOpen = actionsOpenState,
                scope = scope,
                drawerState = drawerState,
                coordinator = coordinator,
                renameTarget = renameTargetState,
                renameTitle = renameTitleState,
                renameOpen = renameOpenState,
                deleteTarget = deleteTargetState,
                deleteOpen = deleteOpenState,
                unread = unreadState.intValue,
                planLimits = planLimits,
                themeMode = themeMode,
                notificationsOpen = notificationsOpenState,
                planDialogOpen = planDialogOpenState,
                context = context,
                usageModeBusy = usageModeBusyState,
                usageMode = usageModeState,
                onThemeMode = onModeChange,
                chats = chatsState,
                busy = busyState,
                profile = profileState,
            )()
        },
    ) {
        // The answers' diagram button builds and keeps diagrams of the open chat.
        val diagramActions = remember(openChatEntity, coordinator, accountId) {
            // The first lambda builds a diagram from a server message id; the second keeps a spec
            // under a local message id and block index. They are rebuilt when the open chat row
            // changes.
            DiagramActions(
                { serverId, description, diagramContext, index, operationId ->
                    chatWorkspaceDiagram(openChatEntity, coordinator, accountId, serverId, description, diagramContext, index, operationId)
                },
                { messageLocalId, index, spec -> chatWorkspaceRemember(coordinator, accountId, messageLocalId, index, spec) },
            )
        }
        Box(Modifier.fillMaxSize().background(palette.background)) {
            // Diagram actions reach the transcript's answers through the composition local rather
            // than as parameters.
            CompositionLocalProvider(LocalDiagramActions provides diagramActions) {
                // freshChat is true when the open chat has no loaded messages, which includes the
                // new-chat screen.
                ChatWorkspaceContent(
                    currentChat = currentChat,
                    photoDrafts = photoDrafts,
                    latestUpload = latestUpload,
                    showUpload = latestUpload != null && latestUpload.state != "complete",
                    errorState = errorState,
                    modelOptions = modelOptions,
                    palette = palette,
                    scope = scope,
                    drawerState = drawerState,
                    incognitoActiveState = incognitoActiveState,
                    incognitoChat = incognitoChat,
                    messageState = messageState,
                    selectedChatState = selectedChatState,
                    pendingComposerTextState = pendingComposerTextState,
                    searchOpenState = searchOpenState,
                    messageQueryState = messageQueryState,
                    matchIndexState = matchIndexState,
                    actionsOpenState = actionsOpenState,
                    freshChat = messages.isEmpty(),
                    selectedModelState = selectedModelState,
                    modelsState = modelsState,
                    openChatEntity = openChatEntity,
                    coordinator = coordinator,
                    accountId = accountId,
                    renameTargetState = renameTargetState,
                    renameTitleState = renameTitleState,
                    renameOpenState = renameOpenState,
                    deleteTargetState = deleteTargetState,
                    deleteOpenState = deleteOpenState,
                    darkTheme = darkTheme,
                    onToggleTheme = { onModeChange(if (darkTheme) ThemePreference.MODE_LIGHT else ThemePreference.MODE_DARK) },
                    speech = speech,
                    shareContext = context,
                    messageMatches = messageMatches,
                    messages = messages,
                    attachmentsByMessage = attachmentsByMessage,
                    uploadsByAttachment = uploadsByAttachment,
                    regeneratingIdState = regeneratingIdState,
                    streaming = streaming,
                    effectiveReasoning = effectiveReasoning,
                    resendTextState = resendTextState,
                    resendModelState = resendModelState,
                    resendUncertainState = resendUncertainState,
                    resendOpenState = resendOpenState,
                    editTargetState = editTargetState,
                    editTextState = editTextState,
                    editOpenState = editOpenState,
                    messageLimitState = messageLimitState,
                    incognitoErrorState = incognitoErrorState,
                    incognitoMessagesState = incognitoMessagesState,
                    historyLoadingState = historyLoadingState,
                    streamStatusState = streamStatusState,
                    busyState = busyState,
                    planLimits = planLimits,
                    incognitoBusyState = incognitoBusyState,
                    selectedModelEntity = selectedModelEntity,
                    reasoningLevels = reasoningLevels,
                    reasoningLevelState = reasoningLevelState,
                    listening = speechInput.listening,
                    speechInput = speechInput,
                    audioPermissionGranted = audioPermissionGranted,
                    microphonePermission = microphonePermission,
                    voiceLevel = speechInput.level,
                    voicePhase = speechInput.phase,
                    voicePreview = speechInput.preview,
                    voiceError = speechInput.error,
                    pickerTargetState = pickerTargetState,
                    picker = picker,
                    stoppingState = stoppingState,
                )()
            }
            // The notices float under the top bar, over the transcript.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(start = 12.dp, top = ChatTopBarHeight + 8.dp, end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The coordinator's plain notice has only a close button.
                notice?.let { text ->
                    NoticeBanner(text, onDismiss = coordinator::clearNotice, onRetry = null)
                }
                // Retry dismisses this failure first, then kicks the account's work so it is
                // scheduled again.
                schedulingNotice?.let { failure ->
                    NoticeBanner(
                        failure.text,
                        onDismiss = { coordinator.dismissSchedulingNotice(failure) },
                        onRetry = {
                            coordinator.dismissSchedulingNotice(failure)
                            coordinator.kick(accountId)
                        },
                    )
                }
            }
        }
    }

    // Confirming closes the dialog and clears the target before the rename runs, so a second
    // confirm cannot repeat it. The title is passed as typed, with no trimming.
    if (renameOpenState.value) {
        RenameChatDialog(
            title = renameTitleState,
            onConfirm = { title ->
                val chatId = renameTargetState.value
                renameOpenState.value = false
                renameTargetState.value = null
                if (chatId != null) {
                    // The rename runs in the app scope, and RenameChatTask receives the error slot
                    // for reporting.
                    scope.launch { RenameChatTask(coordinator, accountId, chatId, title, errorState).run() }
                }
            },
            onDismiss = {
                renameOpenState.value = false
                renameTargetState.value = null
            },
        )
    }
    if (deleteOpenState.value) {
        // The title is looked up for the question only. A chat already gone shows the text without
        // a title.
        val target = chats.firstOrNull { it.localId == deleteTargetState.value }
        DeleteChatDialog(
            title = target?.title.orEmpty(),
            onConfirm = {
                val chatId = deleteTargetState.value
                deleteOpenState.value = false
                deleteTargetState.value = null
                if (chatId != null) {
                    // deleteChatAndUpdate receives the selection, so deleting the open chat can
                    // move it.
                    scope.launch { deleteChatAndUpdate(coordinator, accountId, chatId, selectedChatState, errorState) }
                }
            },
            onDismiss = {
                deleteOpenState.value = false
                deleteTargetState.value = null
            },
        )
    }
    // Dismissing only closes the dialog. requestResend overwrites the text, model and flag the
    // next time.
    if (resendOpenState.value) {
        ResendDialog(
            text = resendTextState.value.orEmpty(),
            uncertain = resendUncertainState.value,
            palette = palette,
            onConfirm = {
                resendOpenState.value = false
                resend(currentChat, resendTextState, resendModelState, scope, busyState, coordinator, accountId, effectiveReasoning, errorState)
            },
            onDismiss = { resendOpenState.value = false },
        )
    }
    // Dismissing clears the target. branchFromEdit clears it on confirm.
    if (editOpenState.value) {
        EditMessageDialog(
            text = editTextState,
            palette = palette,
            onConfirm = {
                editOpenState.value = false
                branchFromEdit(
                    openChatEntity, messages, editTargetState, editTextState, scope, busyState, coordinator, accountId,
                    selectedChatState, pendingComposerTextState, messageState, errorState,
                )
            },
            onDismiss = {
                editOpenState.value = false
                editTargetState.value = null
            },
        )
    }
    // The dialog needs loaded limits. The load time is remembered inside the if, so it is taken
    // again each time the dialog opens or the limits change.
    if (planDialogOpenState.value && planLimits != null) {
        val loadedAtMs = remember(planLimits) { System.currentTimeMillis() }
        PlanLimitsDialog(
            limits = planLimits,
            loadedAtMs = loadedAtMs,
            onDismiss = { planDialogOpenState.value = false },
            onOpenStats = {
                openExternalUrl(context, errorState, BranozaLinks.billing(coordinator.session.baseUrl))
            },
        )
    }
    // The notification source is remembered inside the if, so a new one is built each time the
    // inbox opens.
    if (notificationsOpenState.value) {
        NotificationsInbox(
            source = remember(coordinator) { SessionNotificationSource(coordinator.session) },
            onUnreadChange = { unreadState.intValue = it },
            onOpenUrl = { openExternalUrl(context, errorState, it) },
            onDismiss = { notificationsOpenState.value = false },
        )
    }
}

/** One notice line with a close button, and a retry button when [onRetry] is given. */
@Composable
private fun NoticeBanner(text: String, onDismiss: () -> Unit, onRetry: (() -> Unit)?) {
    val palette = branoza
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.surface2)
            .border(1.dp, palette.border, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = palette.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            modifier = Modifier.weight(1f).padding(vertical = 6.dp),
        )
        // Only failures that can be retried get the retry button.
        if (onRetry != null) {
            TextButton(onClick = onRetry) { Text("Повторить", color = palette.amberText) }
        }
        IconButton(onClick = onDismiss) {
            Icon(BranozaIcons.close, contentDescription = "Закрыть", tint = palette.textMuted, modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * The text field writes into the shared title holder, and confirm passes whatever that holder
 * holds.
 */
@Composable
private fun RenameChatDialog(title: MutableState<String>, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    val palette = branoza
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = palette.surface,
        title = { Text("Переименовать чат", color = palette.textPrimary) },
        text = {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                singleLine = true,
                placeholder = { Text("Название чата", color = palette.placeholder) },
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(title.value) }) { Text("Сохранить", color = palette.amberText) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { CancelButtonLabel(palette) }
        },
    )
}

/**
 * A blank title chooses the sentence without a name.
 */
@Composable
private fun DeleteChatDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    val palette = branoza
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = palette.surface,
        title = { Text("Удалить чат?", color = palette.textPrimary) },
        text = {
            Text(
                if (title.isBlank()) "Чат будет удалён с этого устройства." else "«$title» будет удалён с этого устройства.",
                color = palette.textSecondary,
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Удалить", color = palette.danger) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { CancelButtonLabel(palette) }
        },
    )
}

/** Asks before sending [text] again; an [uncertain] earlier send may already have arrived. */
@Composable
private fun ResendDialog(
    text: String,
    uncertain: Boolean,
    palette: BranozaPalette,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = palette.surface,
        title = { Text("Отправить снова?", color = palette.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text, color = palette.textSecondary, maxLines = 6)
                // The warning appears only for a message whose status was "unknown".
                if (uncertain) {
                    Text(
                        "Сервер не подтвердил прошлую отправку: сообщение могло уже дойти, и ответ придёт дважды.",
                        color = palette.amberText,
                        fontSize = 13.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) { with(ResendAgainLabel(palette)) { invoke() } }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { with(ResendCancelLabel(palette)) { invoke() } }
        },
    )
}

/** Edits a user message; confirming creates a branch chat that starts with the edited text. */
@Composable
private fun EditMessageDialog(
    text: MutableState<String>,
    palette: BranozaPalette,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm is disabled for blank text. branchFromEdit also trims the text and ignores it if it
    // is empty.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = palette.surface,
        title = { Text("Изменить сообщение", color = palette.textPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Изменённое сообщение откроется в новой ветке чата.", color = palette.textMuted, fontSize = 13.sp)
                OutlinedTextField(value = text.value, onValueChange = { text.value = it }, maxLines = 8)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = text.value.isNotBlank()) { BranchButtonLabel(text.value, palette) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { CancelButtonLabel(palette) }
        },
    )
}

/** Maps a login or code result to the text the form shows; null for success and the code step. */
internal fun AuthResult.loginResultMessage(): String? = when (this) {
    is AuthResult.Authenticated, AuthResult.ChallengeRequired -> null
    AuthResult.Unavailable -> "Сервер недоступен. Попробуйте позже."
    AuthResult.Unauthenticated -> "Вход не завершён. Войдите снова."
    AuthResult.SessionChanged -> "Сессия изменилась. Войдите снова."
    is AuthResult.Rejected -> when (status) {
        // For example, 422 asks the user to check the input, while 500 falls to the generic text
        // with the status appended.
        401 -> "Неверный email, пароль или код."
        403 -> "Вход в этот аккаунт недоступен."
        400, 422 -> "Проверьте введённые данные."
        else -> "Не удалось выполнить вход (HTTP $status)."
    }
}

/** A text for the user from a failed action: the coordinator's own message, or a generic one. */
internal fun errorMessage(error: Throwable): String = when (error) {
    is IOException -> "Нет подключения к серверу."
    else -> error.message?.takeIf { it.isNotBlank() } ?: "Не удалось выполнить действие."
}

/** Opens [url] in the browser; without an app for it the error slot says so. */
internal fun openExternalUrl(context: Context, error: MutableState<String?>, url: String) {
    // Only ActivityNotFoundException is caught and reported in the error slot.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        error.value = "Не удалось открыть ссылку."
    }
}

/** Offers [text] to the apps that take plain text. */
internal fun shareText(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // A chooser with no title lets the user pick the receiving app each time.
    context.startActivity(Intent.createChooser(send, null))
}

/** Ends the incognito conversation: stops its answer and forgets its messages. */
internal fun closeIncognito(incognitoChat: IncognitoChat) {
    // This is the one place the incognito conversation is cleared, shared by starting, leaving and
    // starting a new chat.
    incognitoChat.clear()
}

/**
 * Sends the composer text in the current chat, creating the chat first on the new-chat screen.
 * A photo draft of that chat goes with it.
 */
internal fun submit(
    currentChat: String?,
    photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    scope: CoroutineScope,
    selectedModel: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    coordinator: UiChatCoordinator,
    accountId: String,
    reasoningLevel: String?,
    selectedChat: MutableState<String?>,
    incognitoActive: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The draft key matches the one the picker used: the chat's local id, or "" on the new-chat
    // screen.
    val draftKey = currentChat ?: ""
    val photo = photoDrafts[draftKey]
    val text = message.value.trim()
    // The guard reads as busy || incognito || (no text && no photo). For example, spaces only with
    // a photo still send, while spaces only without a photo do nothing.
    if (busy.value || incognitoActive.value || text.isEmpty() && photo == null) return
    // Without a model the error is shown and nothing is launched, so busy stays false.
    val modelId = selectedModel.value ?: run {
        error.value = "Выберите модель."
        return
    }
    // Busy is set before the launch, so a second tap during the send is ignored. The previous
    // error is cleared.
    busy.value = true
    error.value = null
    scope.launch {
        try {
            // On the new-chat screen the chat is created and selected before sending. The screen
            // therefore switches to it even if the enqueue then fails.
            val chatId = currentChat ?: coordinator.createChat(accountId).also { selectedChat.value = it }
            if (photo?.serverId != null) {
                // A draft with a server id is sent by reference. A missing local path becomes ""
                // and a missing size becomes 0.
                val uploaded = UiChatCoordinator.DraftPhotoUpload(photo.serverId, photo.localPath.orEmpty(), photo.mimeType, photo.sizeBytes ?: 0L, photo.url, photo.thumbUrl)
                coordinator.enqueueUploadedPhoto(accountId, chatId, modelId, text, uploaded, reasoningLevel)
            } else if (photo != null) {
                // Any draft without a server id, whether still uploading or failed, is sent from
                // its uri with the message.
                coordinator.enqueuePhoto(accountId, chatId, modelId, text, photo.uri, reasoningLevel)
            } else {
                coordinator.enqueue(accountId, chatId, modelId, text, reasoningLevel)
            }
            // The draft and text are cleared only after a successful enqueue. On failure both stay
            // for another try.
            photoDrafts.remove(draftKey)
            message.value = ""
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = errorMessage(cause)
        } finally {
            // Busy is released on every outcome, cancellation included.
            busy.value = false
        }
    }
}

/**
 * Uploads a picked photo as the draft of [key] with its progress; the draft ends uploaded (its
 * server id set) or failed. Nothing changes once the draft holds another photo or none.
 */
internal suspend fun uploadPhotoDraft(
    coordinator: UiChatCoordinator,
    accountId: String,
    photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    key: String,
    uri: Uri,
    scope: CoroutineScope,
) {
    // This update touches the draft only while it still holds this uri with no server id and no
    // failure. For example, if photo A is replaced by photo B, A's late progress or result changes
    // nothing.
    fun update(change: (ComposerAttachment) -> ComposerAttachment) {
        photoDrafts[key]?.takeIf { it.uri == uri && it.serverId == null && !it.failed }?.let { photoDrafts[key] = change(it) }
    }
    try {
        // Each progress value is applied from a coroutine launched in scope, not written directly
        // from the callback.
        val uploaded = coordinator.prepareAndUploadPhoto(accountId, uri) { progress ->
            scope.launch { update { it.copy(progress = progress) } }
        }
        // On success the progress bar is cleared and the server fields are filled, which is the
        // state submit sends by reference.
        update {
            it.copy(
                progress = null, serverId = uploaded.serverId, localPath = uploaded.localPath, mimeType = uploaded.mimeType,
                sizeBytes = uploaded.size, url = uploaded.url, thumbUrl = uploaded.thumbUrl,
            )
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown and does not mark the draft as failed.
        throw cause
    } catch (_: Exception) {
        // Any other failure keeps the draft, marked failed. submit then sends it from its uri.
        update { it.copy(progress = null, failed = true) }
    }
}

/** Sends the composer text in the incognito conversation; a rejected send gives the text back. */
internal fun submitIncognito(
    scope: CoroutineScope,
    selectedModel: MutableState<String?>,
    message: MutableState<String>,
    incognitoBusy: State<Boolean>,
    error: MutableState<String?>,
    incognitoChat: IncognitoChat,
    reasoningLevel: String?,
) {
    val text = message.value.trim()
    // Incognito takes no photos, so a blank text sends nothing.
    if (incognitoBusy.value || text.isEmpty()) return
    // The composer is emptied before the send, so a second tap finds no text.
    message.value = ""
    scope.launch {
        try {
            // With no model chosen, an empty id is passed and send decides the outcome.
            val sent = incognitoChat.send(selectedModel.value.orEmpty(), text, reasoningLevel)
            // Not taken at all (no model, too long): the prompt is not in the conversation.
            if (!sent && incognitoChat.messages.value.lastOrNull { it.role == "user" }?.content != text && message.value.isEmpty()) {
                message.value = text
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Only thrown failures reach the error slot. A refused send shows nothing here.
            error.value = errorMessage(cause)
        }
    }
}

/** The composer's stop: drops a queued send or stops the answer being generated. */
internal fun stopActiveGeneration(
    currentChat: String?,
    scope: CoroutineScope,
    stopping: MutableState<Boolean>,
    coordinator: UiChatCoordinator,
    accountId: String,
    error: MutableState<String?>,
) {
    // On the new-chat screen there is nothing to stop.
    val chatId = currentChat ?: return
    if (stopping.value) return
    // The flag is set before the launch and cleared in finally, so taps during the stop are
    // ignored.
    stopping.value = true
    scope.launch {
        try {
            coordinator.stopGeneration(accountId, chatId)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = errorMessage(cause)
        } finally {
            stopping.value = false
        }
    }
}

/** Asks the server for a new version of an assistant answer with the selected model. */
internal fun regenerateMessage(
    openChat: ChatEntity?,
    streaming: Boolean,
    scope: CoroutineScope,
    error: MutableState<String?>,
    models: State<List<ModelEntity>>,
    selectedModel: MutableState<String?>,
    regeneratingId: MutableState<String?>,
    reasoningLevel: String?,
    coordinator: UiChatCoordinator,
    accountId: String,
    message: MessageEntity,
) {
    // Both the chat and the answer need server ids. A local-only answer returns silently.
    val chatServerId = openChat?.serverId ?: return
    val messageServerId = message.serverId ?: return
    // Regenerating waits for any in-flight message and any other regeneration to end.
    if (streaming || regeneratingId.value != null) return
    // The selected model when it can answer, else the one that wrote this answer.
    val model = models.value.firstOrNull { it.id == selectedModel.value && it.available }
        ?: models.value.firstOrNull { it.id == message.model && it.available }
        ?: run {
            error.value = "Выберите модель."
            return
        }
    // The level is checked against the model actually chosen, which may differ from the selected
    // one.
    val level = reasoningLevel?.takeIf { it in model.reasoningLadder() }
    // The answer's local id marks which message shows the regenerating state until finally clears
    // it.
    regeneratingId.value = message.localId
    error.value = null
    scope.launch {
        try {
            when (val result = coordinator.regenerate(accountId, chatServerId, messageServerId, model.id, level)) {
                // Success leaves the error slot clear; each other result puts its own text there.
                UiChatCoordinator.RegenerateResult.Success -> Unit
                is UiChatCoordinator.RegenerateResult.Rejected -> error.value = result.message
                UiChatCoordinator.RegenerateResult.Ambiguous ->
                    error.value = "Не удалось узнать результат перегенерации. Обновите историю чата."
                UiChatCoordinator.RegenerateResult.SessionChanged ->
                    error.value = "Сессия изменилась; ответ не перегенерирован."
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = errorMessage(cause)
        } finally {
            regeneratingId.value = null
        }
    }
}

/**
 * Opens the resend dialog for a failed, stopped or unknown message: the text is the user message
 * itself or the one this answer replied to; the model is the one it was sent with while it can
 * still answer.
 */
internal fun requestResend(
    messages: List<MessageEntity>,
    resendText: MutableState<String?>,
    models: State<List<ModelEntity>>,
    selectedModel: MutableState<String?>,
    resendModel: MutableState<String?>,
    resendUncertain: MutableState<Boolean>,
    resendOpen: MutableState<Boolean>,
    message: MessageEntity,
) {
    // A user message resends its own text. An answer resends the last user message created
    // strictly before it in the loaded list.
    val text = if (message.role == "user") {
        message.content
    } else {
        messages.lastOrNull { it.role == "user" && it.createdAt < message.createdAt }?.content
    }
    // With no such text, for example when the prompt is older than the loaded window, no dialog
    // opens.
    if (text.isNullOrBlank()) return
    resendText.value = text
    // The message's model is kept only while it is available; otherwise the current selection is
    // used, which may be null.
    resendModel.value = message.model?.takeIf { id -> models.value.any { it.id == id && it.available } }
        ?: selectedModel.value
    // Only the status "unknown" adds the warning that the earlier send may have arrived.
    resendUncertain.value = message.status == "unknown"
    resendOpen.value = true
}

/** The resend dialog's confirm: the text goes out again as a new message of the current chat. */
private fun resend(
    currentChat: String?,
    resendText: MutableState<String?>,
    resendModel: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    coordinator: UiChatCoordinator,
    accountId: String,
    reasoningLevel: String?,
    error: MutableState<String?>,
) {
    // Without a chat or text the confirm does nothing. Without a model it reports an error.
    val chatId = currentChat ?: return
    val text = resendText.value ?: return
    val modelId = resendModel.value ?: run {
        error.value = "Выберите модель."
        return
    }
    // Busy is set here without first checking it, and cleared in finally.
    busy.value = true
    scope.launch {
        try {
            coordinator.enqueue(accountId, chatId, modelId, text, reasoningLevel)
            // The text is forgotten only after a successful enqueue.
            resendText.value = null
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = errorMessage(cause)
        } finally {
            busy.value = false
        }
    }
}

/** Opens the edit dialog for a user message, starting from its text. */
internal fun requestEdit(
    editTarget: MutableState<MessageEntity?>,
    editText: MutableState<String>,
    editOpen: MutableState<Boolean>,
    message: MessageEntity,
) {
    // The edit starts from the message's full content. The target stays set for branchFromEdit.
    editTarget.value = message
    editText.value = message.content
    editOpen.value = true
}

/**
 * The edit dialog's confirm: the chat is branched at the answer before the edited message and the
 * branch opens with the edited text in the composer. The first message has no answer before it,
 * so its edit starts a new chat instead.
 */
private fun branchFromEdit(
    openChat: ChatEntity?,
    messages: List<MessageEntity>,
    editTarget: MutableState<MessageEntity?>,
    editText: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    coordinator: UiChatCoordinator,
    accountId: String,
    selectedChat: MutableState<String?>,
    pendingComposerText: MutableState<String?>,
    message: MutableState<String>,
    error: MutableState<String?>,
) {
    // The target is taken and cleared first, so the dialog state is reset even when nothing else
    // happens.
    val target = editTarget.value ?: return
    val text = editText.value.trim()
    editTarget.value = null
    if (openChat == null || text.isEmpty()) return
    // The anchor is the latest answer created before the edited message. For example, in [u1, a1,
    // u2], editing u2 branches at a1. Editing u1 finds no anchor.
    val anchor = messages.lastOrNull { it.role == "assistant" && it.createdAt < target.createdAt }
    if (anchor == null) {
        // With no anchor, the new-chat screen opens with the edited text in the composer, and no
        // server call is made.
        selectedChat.value = null
        message.value = text
        return
    }
    busy.value = true
    scope.launch {
        try {
            when (val result = coordinator.branchFromAssistant(accountId, openChat.localId, anchor.localId)) {
                is UiChatCoordinator.BranchResult.Success -> {
                    // The branch's surface is loaded before it is selected.
                    coordinator.loadChatSurface(accountId, result.localChatId)
                    // The pending text is set before the selection, so the composer effect finds
                    // it once the branch chat is in the list.
                    pendingComposerText.value = text
                    selectedChat.value = result.localChatId
                }
                is UiChatCoordinator.BranchResult.Rejected -> error.value = result.message
                UiChatCoordinator.BranchResult.Ambiguous ->
                    error.value = "Не удалось узнать, создана ли ветка. Обновите список чатов."
                UiChatCoordinator.BranchResult.SessionChanged ->
                    error.value = "Сессия изменилась; ветка не создана."
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error.value = errorMessage(cause)
        } finally {
            busy.value = false
        }
    }
}

/** The mic: stops a running dictation, asks for the permission, or starts dictating. */
internal fun toggleVoice(
    listening: Boolean,
    speechInput: VoiceInputController,
    audioPermissionGranted: Boolean,
    microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    message: MutableState<String>,
) {
    // A running dictation stops, whatever the permission state.
    when {
        listening -> speechInput.stop()
        // Without the permission, only the request is made. The launcher's grant callback starts
        // dictation.
        !audioPermissionGranted -> microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
        else -> speechInput.start(message.value)
    }
}

/** The top bar's new chat: leaves incognito and the open chat, dropping its draft and search. */
internal fun startNewChat(
    photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    currentChat: String?,
    incognitoActive: MutableState<Boolean>,
    incognitoChat: IncognitoChat,
    message: MutableState<String>,
    error: MutableState<String?>,
    selectedChat: MutableState<String?>,
    pendingComposerText: MutableState<String?>,
    searchOpen: MutableState<Boolean>,
    messageQuery: MutableState<String>,
    matchIndex: MutableIntState,
    actionsOpen: MutableState<Boolean>,
) {
    // The incognito conversation is cleared even when incognito was off, and so is the draft of
    // the chat being left.
    incognitoActive.value = false
    closeIncognito(incognitoChat)
    photoDrafts.remove(currentChat ?: "")
    message.value = ""
    error.value = null
    // A null selection shows the new-chat screen. Search, pending branch text and the actions menu
    // are reset with it.
    selectedChat.value = null
    pendingComposerText.value = null
    searchOpen.value = false
    messageQuery.value = ""
    matchIndex.intValue = 0
    actionsOpen.value = false
}

/**
 * Enters incognito from the top bar. Incognito sends no photos and no auto model, so the chat's
 * photo draft is dropped and an auto or unavailable model choice moves to the first one it takes.
 */
internal fun startIncognito(
    incognitoChat: IncognitoChat,
    photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    currentChat: String?,
    incognitoActive: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<String?>,
    selectedModel: MutableState<String?>,
    models: State<List<ModelEntity>>,
) {
    // An earlier incognito conversation is cleared first, so each entry starts empty.
    closeIncognito(incognitoChat)
    // The selection is kept, which is how exitIncognito later returns to the same chat.
    photoDrafts.remove(currentChat ?: "")
    incognitoActive.value = true
    message.value = ""
    error.value = null
    val usable = models.value.filter { it.available && it.id != "auto" }
    // This applies the same rule as the model fallback effect, at once. With no available non-auto
    // model, the selection becomes null.
    if (usable.none { it.id == selectedModel.value }) selectedModel.value = usable.firstOrNull()?.id
}

/** Leaves incognito from the top bar, back to the chat that was open. */
internal fun exitIncognito(
    incognitoChat: IncognitoChat,
    incognitoActive: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<String?>,
) {
    // The selection is not touched, so the chat open before incognito shows again.
    closeIncognito(incognitoChat)
    incognitoActive.value = false
    message.value = ""
    error.value = null
}

/** Leaves incognito back to [currentChat] while it still exists, else to a new chat. */
internal fun leaveIncognitoChat(
    incognitoActive: MutableState<Boolean>,
    incognitoChat: IncognitoChat,
    message: MutableState<String>,
    error: MutableState<String?>,
    photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    currentChat: String?,
    selectedChat: MutableState<String?>,
    chats: State<List<ChatEntity>>,
) {
    exitIncognito(incognitoChat, incognitoActive, message, error)
    photoDrafts.remove(currentChat ?: "")
    // The previous chat returns only while it is still in the list. Otherwise the selection is
    // null and the new-chat screen shows.
    selectedChat.value = currentChat?.takeIf { id -> chats.value.any { it.localId == id } }
}

/** Opens the rename dialog for [chatId], starting from the chat's title. */
internal fun openChatRename(
    chatId: String?,
    chatEntity: ChatEntity?,
    renameTarget: MutableState<String?>,
    renameTitle: MutableState<String>,
    renameOpen: MutableState<Boolean>,
) {
    // Without a chat there is nothing to rename.
    if (chatId == null) return
    renameTarget.value = chatId
    // A missing chat row starts the field empty.
    renameTitle.value = chatEntity?.title.orEmpty()
    renameOpen.value = true
}

/**
 * Reads messages aloud with Android's TextToSpeech, one message at a time. The engine is bound on
 * the first use; [activeMessageId] is the message being read.
 */
internal class SpeechController(context: Context) {
    /**
     * The engine is bound to the application context, not to the context the controller was given.
     */
    private val appContext = context.applicationContext
    /**
     * The init and progress callbacks are posted here, so activeMessageId changes on the main
     * looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * engine is null until the first toggle and after release. ready turns true only after a
     * successful init.
     */
    private var engine: TextToSpeech? = null
    private var ready = false
    /**
     * This holds one read request waiting for the engine to initialize. A newer toggle replaces
     * it.
     */
    private var pending: (() -> Unit)? = null

    /**
     * The UI observes this to mark the message being read; null means nothing is being read.
     */
    var activeMessageId by mutableStateOf<String?>(null)
        private set

    /**
     * Completion and both error forms all go to finished, so the reading mark clears on any end.
     */
    private val progress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit

        override fun onDone(utteranceId: String?) = finished(utteranceId)

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) = finished(utteranceId)

        override fun onError(utteranceId: String?, errorCode: Int) = finished(utteranceId)
    }

    /** Reads [text] as message [id], or stops when that message is the one being read. */
    fun toggle(id: String, text: String) {
        // Tapping the message being read stops it.
        if (activeMessageId == id) {
            stop()
            return
        }
        // The new id is shown at once, even while the engine is still starting.
        activeMessageId = id
        if (ready) {
            speak(id, text)
            return
        }
        pending = { speak(id, text) }
        // Only one engine is created. Toggles made while it starts just replace the pending
        // request.
        if (engine == null) {
            engine = TextToSpeech(appContext) { status -> main.post { initialized(status) } }
        }
    }

    fun stop() {
        // Clearing the pending request keeps a still-starting engine from reading after the stop.
        pending = null
        engine?.stop()
        activeMessageId = null
    }

    fun release() {
        pending = null
        engine?.stop()
        // The engine is shut down and dropped, so the next toggle binds a new one.
        engine?.shutdown()
        engine = null
        ready = false
        activeMessageId = null
    }

    private fun initialized(status: Int) {
        // An init that arrives after release finds no engine and is ignored.
        val tts = engine ?: return
        if (status != TextToSpeech.SUCCESS) {
            // No engine on the device: nothing is read.
            release()
            return
        }
        ready = true
        // The result of setLanguage is not checked.
        tts.setLanguage(Locale.forLanguageTag("ru-RU"))
        // The listener is set before the pending request speaks, so the first utterance reports
        // its end.
        tts.setOnUtteranceProgressListener(progress)
        // The pending request runs once and is then dropped.
        pending?.invoke()
        pending = null
    }

    private fun speak(id: String, text: String) {
        val tts = engine ?: return
        // Longer texts than the engine takes at once go in pieces; the last piece carries the id.
        val pieces = text.chunked(TextToSpeech.getMaxSpeechInputLength()).ifEmpty { listOf("") }
        pieces.forEachIndexed { index, piece ->
            val mode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            tts.speak(piece, mode, null, if (index == pieces.lastIndex) id else "$id#$index")
        }
    }

    private fun finished(utteranceId: String?) {
        // Only the end of the utterance carrying the active id clears it. Inner "#index" pieces
        // and a flushed earlier message never match.
        main.post { if (utteranceId == activeMessageId) activeMessageId = null }
    }
}

/**
 * Dictation into the composer over [VoiceStream]. Recognized text is appended to the draft the
 * composer held when dictation started and handed to [onDraft]; the in-flight part is [preview].
 */
internal class VoiceInputController(
    context: Context,
    private val session: AuthSession,
    private val scope: CoroutineScope,
    private val onDraft: (String) -> Unit,
) {
    private val appContext = context.applicationContext
    /**
     * The language applies when a stream is built. setLanguage takes effect at the next start.
     */
    private var language: String? = "ru"
    /**
     * One stream is reused across dictations while streamLanguage equals language.
     */
    private var stream: VoiceStream? = null
    private var streamLanguage: String? = null
    // Bumped by every start and cancel, so a readiness probe of an earlier start does nothing.
    private var attempt = 0
    // The composer text as last seen, when dictation started, and as this controller last wrote it.
    private var draft = ""
    private var original = ""
    /**
     * base is the text recognized speech is appended to: the draft at start, or the user's latest
     * edit while listening.
     */
    private var base = ""
    private var written = ""

    var listening by mutableStateOf(false)
        private set
    var level by mutableFloatStateOf(0f)
        private set
    var phase by mutableStateOf(VoicePhase.CONNECTING)
        private set
    var preview by mutableStateOf("")
        private set
    var error by mutableStateOf<String?>(null)
        private set
    /** False while `voice/readiness` says no, which hides the mic. */
    var available by mutableStateOf(true)
        private set

    /** The composer text; an edit while dictating becomes the text recognized speech follows. */
    fun observe(text: String) {
        // While listening, a text that differs from what the controller last wrote is the user's
        // edit. It becomes the new base, and later recognition appends to it.
        if (listening && text != written) {
            base = text
            written = text
        }
        // draft always tracks the composer, so cancelAndRestoreDraft can return it when nothing is
        // listening.
        draft = text
    }

    /** Asks `voice/readiness` (cached by [VoiceReadiness]) whether to show the mic. */
    fun checkReadiness() {
        // The result only shows or hides the mic. A dictation already running is not touched.
        scope.launch { available = VoiceReadiness.isReady(session.client, session.baseUrl) }
    }

    /** Recognition language for the next dictation. */
    fun setLanguage(language: String?) {
        this.language = language
    }

    fun start(text: String) {
        // A second start while listening is ignored.
        if (listening) return
        // A stream built for another language is replaced before this session begins.
        if (streamLanguage != language) {
            stream?.release()
            stream = null
        }
        // This attempt number lets the launched work tell whether a stop, cancel, release or newer
        // start happened meanwhile.
        val current = ++attempt
        draft = text
        original = text
        base = text
        written = text
        preview = ""
        error = null
        level = 0f
        phase = VoicePhase.CONNECTING
        // Listening turns true before the readiness probe, so the UI reacts at once.
        listening = true
        scope.launch {
            if (!VoiceReadiness.isReady(session.client, session.baseUrl)) {
                // A stale attempt leaves the state to whichever call replaced it.
                if (current == attempt) {
                    listening = false
                    available = false
                    error = "Голосовой ввод сейчас недоступен."
                }
                return@launch
            }
            // A stop, cancel or release during the probe ends here, before any stream is started.
            if (current != attempt) return@launch
            // The callbacks are method references of this controller. A reused stream reports to
            // the same controller.
            val voice = stream ?: VoiceStream(
                appContext,
                session.client,
                session.baseUrl,
                languageHint = language,
                onState = ::stateChanged,
                onText = ::recognized,
                onComplete = ::completed,
                onFailure = ::failed,
                onLevel = { level = it },
            ).also {
                stream = it
                streamLanguage = language
            }
            // The lambda supplies an identity for the socket's start frame. A refresh that does
            // not authenticate throws instead.
            voice.start(text) {
                // A fresh token for the socket's start frame.
                (session.refresh(session.identity()?.accessToken) as? AuthResult.Authenticated)?.identity
                    ?: throw IllegalStateException("Сессия истекла")
            }
        }
    }

    /** Ends recording; the final text arrives through the stream. */
    fun stop() {
        val voice = stream
        // An active recorder is asked to stop. listening stays true until the stream reports IDLE
        // or completion with the final text.
        if (voice != null && voice.recorderState != VoiceRecorderState.IDLE) {
            voice.stop()
        } else {
            // With no active recorder, for example while readiness is still being checked, the
            // attempt is bumped so the pending launch bails, and listening ends directly.
            attempt++
            listening = false
        }
    }

    /** Drops the dictation and returns the draft as it was before it. */
    fun cancelAndRestoreDraft(): String {
        // When not listening, the current composer text is returned unchanged.
        if (!listening) return draft
        attempt++
        stream?.cancel()
        listening = false
        preview = ""
        level = 0f
        // written goes back to the original text, which the caller receives to put back in the
        // composer.
        written = original
        return original
    }

    fun release() {
        // Bumping the attempt stops a pending start from opening a stream after release.
        attempt++
        stream?.release()
        stream = null
    }

    private fun stateChanged(state: VoiceRecorderState) {
        when (state) {
            VoiceRecorderState.IDLE -> {
                // IDLE ends the session in the UI whatever caused it. The other states only set
                // the phase.
                listening = false
                level = 0f
                preview = ""
            }
            VoiceRecorderState.CONNECTING -> phase = VoicePhase.CONNECTING
            VoiceRecorderState.RECORDING -> phase = VoicePhase.RECORDING
            VoiceRecorderState.FINISHING -> phase = VoicePhase.FINISHING
        }
    }

    private fun recognized(committed: String, partial: String) {
        // written is set before onDraft, so when observe sees this text it matches and is not
        // taken for a user edit.
        written = appendRecognized(base, committed)
        onDraft(written)
        // The partial text is shown as a preview only, never written into the composer.
        preview = partial
    }

    private fun completed(text: String) {
        // The final text replaces the committed one on the same base, and the session ends.
        written = appendRecognized(base, text)
        onDraft(written)
        preview = ""
        listening = false
    }

    private fun failed(message: String) {
        // The failure message is kept in the error state, and the session ends without touching
        // the composer.
        error = message
        listening = false
        preview = ""
        level = 0f
        // A failure that marked the pipeline down hides the mic.
        checkReadiness()
    }
}
