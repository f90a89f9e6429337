/*
 * Builds the main chat screen: a transcript area with a top bar drawn over it, then an upload
 * strip, an error snack and a message composer stacked at the bottom. The class gets every state
 * holder, controller and snapshot value from its caller. Its composable invoke decides between the
 * incognito view, a welcome view for a chat not yet created, and the saved-chat transcript. User
 * actions either write straight into the shared MutableState holders or launch coroutines on the
 * given scope that call UiChatCoordinator, and most failures end up in errorState. The file-level
 * helpers (submit, startNewChat, regenerateMessage and others) receive the same holders, so this
 * class mostly wires state to widgets.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.PlanLimits
import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.ModelEntity
import ai.branoza.chat.data.db.PhotoUploadEntity
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Keeps no state of its own. Plain parameters such as currentChat, messages, streaming and
 * openChatEntity are fixed when the instance is built, so they only show what the caller passed at
 * that time. The MutableState and MutableIntState parameters are shared holders that callbacks
 * write back into, and changing them is what triggers the caller to recompose.
 */
internal class ChatWorkspaceContent(
    private val currentChat: String?,
    private val photoDrafts: SnapshotStateMap<String, ComposerAttachment>,
    private val latestUpload: PhotoUploadEntity?,
    private val showUpload: Boolean,
    private val errorState: MutableState<String?>,
    private val modelOptions: List<ModelOption>,
    private val palette: BranozaPalette,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val incognitoActiveState: MutableState<Boolean>,
    private val incognitoChat: IncognitoChat,
    private val messageState: MutableState<String>,
    private val selectedChatState: MutableState<String?>,
    private val pendingComposerTextState: MutableState<String?>,
    private val searchOpenState: MutableState<Boolean>,
    private val messageQueryState: MutableState<String>,
    private val matchIndexState: MutableIntState,
    private val actionsOpenState: MutableState<Boolean>,
    private val freshChat: Boolean,
    private val selectedModelState: MutableState<String?>,
    private val modelsState: State<List<ModelEntity>>,
    private val openChatEntity: ChatEntity?,
    private val coordinator: UiChatCoordinator,
    private val accountId: String,
    private val renameTargetState: MutableState<String?>,
    private val renameTitleState: MutableState<String>,
    private val renameOpenState: MutableState<Boolean>,
    private val deleteTargetState: MutableState<String?>,
    private val deleteOpenState: MutableState<Boolean>,
    private val darkTheme: Boolean,
    private val onToggleTheme: () -> Unit,
    private val speech: SpeechController,
    private val shareContext: Context,
    private val messageMatches: List<String>,
    private val messages: List<MessageEntity>,
    private val attachmentsByMessage: Map<String, List<AttachmentEntity>>,
    private val uploadsByAttachment: Map<String, PhotoUploadEntity>,
    private val regeneratingIdState: MutableState<String?>,
    private val streaming: Boolean,
    private val effectiveReasoning: String?,
    private val resendTextState: MutableState<String?>,
    private val resendModelState: MutableState<String?>,
    private val resendUncertainState: MutableState<Boolean>,
    private val resendOpenState: MutableState<Boolean>,
    private val editTargetState: MutableState<MessageEntity?>,
    private val editTextState: MutableState<String>,
    private val editOpenState: MutableState<Boolean>,
    private val messageLimitState: MutableIntState,
    private val incognitoErrorState: State<String?>,
    private val incognitoMessagesState: State<List<IncognitoMessage>>,
    private val historyLoadingState: MutableState<Boolean>,
    private val streamStatusState: State<Map<String, String>>,
    private val busyState: MutableState<Boolean>,
    private val planLimits: PlanLimits?,
    private val incognitoBusyState: State<Boolean>,
    private val selectedModelEntity: ModelEntity?,
    private val reasoningLevels: List<String>,
    private val reasoningLevelState: MutableState<String?>,
    private val listening: Boolean,
    private val speechInput: VoiceInputController,
    private val audioPermissionGranted: Boolean,
    private val microphonePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceLevel: Float,
    private val voicePhase: VoicePhase,
    private val voicePreview: String,
    private val voiceError: String?,
    private val pickerTargetState: MutableState<String?>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val stoppingState: MutableState<Boolean>,
) {
    // The operator form lets an instance be called like a composable function. The outer Column
    // puts the weighted transcript Box first and the non-weighted composer section below it, so
    // the composer keeps its natural height and the transcript gets whatever space is left.
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) makes this Box take all vertical space not used by the upload strip, the
            // error snack and the composer below it. The top bar and the fade overlay are drawn
            // later inside the same Box, so they sit on top of the transcript.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The status-bar inset plus ChatTopBarHeight pushes the transcript content below
                // the overlaid top bar, while the bar itself stays at the very top of the Box.
                Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).padding(top = ChatTopBarHeight)) {
                    // The banner appears only when incognito is active and an incognito error
                    // exists. The `?: ""` fallback is needed because the state is read again after
                    // the null check, and the compiler cannot smart-cast a State read.
                    if (incognitoActiveState.value && incognitoErrorState.value != null) {
                        IncognitoErrorBanner(
                            error = incognitoErrorState.value ?: "",
                            onDismiss = { incognitoChat.dismissError() }
                        )
                    }
                    // Incognito takes priority over any selected chat: when incognitoActiveState
                    // is true, the incognito view is shown even if currentChat is non-null.
                    if (incognitoActiveState.value) {
                        if (incognitoMessagesState.value.isEmpty()) {
                            IncognitoWelcome(modifier = Modifier.weight(1.0f).fillMaxWidth())
                        } else {
                            IncognitoTranscript(
                                messages = incognitoMessagesState.value,
                                activeMessageId = speech.activeMessageId,
                                onToggleSpeak = { speech.toggle(it.id, it.content) },
                                onShare = { shareText(shareContext, it.content) },
                                modifier = Modifier.weight(1.0f).fillMaxWidth()
                            )
                        }
                    } else if (currentChat == null) {
                        // A null currentChat means no saved chat is open, which is the new-chat
                        // case, so only the welcome view is shown and no transcript or search bar.
                        ChatWelcome(modifier = Modifier.weight(1.0f).fillMaxWidth())
                    } else {
                        // An empty model list shows a retry banner above the transcript. The
                        // transcript is still rendered below it, so history stays visible without
                        // models.
                        if (modelsState.value.isEmpty()) {
                            ModelsUnavailable(
                                retry = {
                                    scope.launch {
                                        // runCatching stops a refresh failure from cancelling the
                                        // launched coroutine. The exception message is copied into
                                        // errorState, which the bottom snack then shows and clears
                                        // after a delay.
                                        runCatching { coordinator.refreshModels(accountId) }
                                            .onFailure { errorState.value = it.message }
                                    }
                                }
                            )
                        }
                        // The hint appears while the open chat's history is not fully loaded. The
                        // same historyComplete flag also disables sending in the regular
                        // composer's canSend check.
                        if (openChatEntity != null && !openChatEntity.historyComplete) {
                            HistoryLoadingHint(loading = historyLoadingState.value)
                        }
                        // The search bar shows only while searchOpenState is true. The top bar
                        // opens it, and onClose closes it and also resets the query and the match
                        // index to 0.
                        if (searchOpenState.value) {
                            // currentIndex is clamped for display, e.g. 3 matches with a stored
                            // index of 5 shows index 2, and no matches shows 0. onPrevious adds
                            // the size before the modulo so the result is never negative, e.g.
                            // from 0 with 3 matches it becomes (0 − 1 + 3) % 3 = 2. onNext wraps
                            // from 2 back to 0. Both set the index to 0 when there are no matches,
                            // which avoids a modulo by zero.
                            ChatSearchBar(
                                query = messageQueryState.value,
                                onQueryChange = { messageQueryState.value = it },
                                resultCount = messageMatches.size,
                                currentIndex = matchIndexState.intValue.coerceIn(0, max(0, messageMatches.size - 1)),
                                onPrevious = {
                                    matchIndexState.intValue =
                                        if (messageMatches.isEmpty()) 0 else (matchIndexState.intValue - 1 + messageMatches.size) % messageMatches.size
                                },
                                onNext = {
                                    matchIndexState.intValue =
                                        if (messageMatches.isEmpty()) 0 else (matchIndexState.intValue + 1) % messageMatches.size
                                },
                                onClose = {
                                    searchOpenState.value = false
                                    messageQueryState.value = ""
                                    matchIndexState.intValue = 0
                                }
                            )
                        }
                        // The Transcript gets the unclamped matchIndexState value as
                        // activeMatchIndex, unlike the search bar, so it can receive an index past
                        // the end of messageMatches. onShowMore raises the visible limit by 100
                        // each time. onRetry, onResend and onEdit pass this screen's state holders
                        // to the file's helpers, which decide whether to regenerate or open the
                        // resend or edit dialogs.
                        Transcript(
                            messages = messages,
                            visibleMessageLimit = messageLimitState.intValue,
                            attachments = attachmentsByMessage,
                            uploadsByAttachment = uploadsByAttachment,
                            streamStates = streamStatusState.value,
                            chatServerId = openChatEntity?.serverId,
                            regeneratingMessageId = regeneratingIdState.value,
                            onRetry = { message ->
                                regenerateMessage(openChatEntity, streaming, scope, errorState, modelsState, selectedModelState, regeneratingIdState, effectiveReasoning, coordinator, accountId, message)
                            },
                            onResend = { message ->
                                requestResend(messages, resendTextState, modelsState, selectedModelState, resendModelState, resendUncertainState, resendOpenState, message)
                            },
                            onEdit = { message ->
                                requestEdit(editTargetState, editTextState, editOpenState, message)
                            },
                            onLoadMessageImage = { message, attachment, upload, maxWidth, maxHeight ->
                                coordinator.loadMessageImage(accountId, openChatEntity, message, attachment, upload, maxWidth, maxHeight)
                            },
                            onLoadAttachmentImage = { attachment, maxWidth, maxHeight ->
                                coordinator.loadAttachmentImage(accountId, attachment, maxWidth, maxHeight)
                            },
                            matchedMessageIds = messageMatches,
                            activeMatchIndex = matchIndexState.intValue,
                            showMatchIndex = searchOpenState.value,
                            activeMessageId = speech.activeMessageId,
                            onToggleSpeak = { speech.toggle(it.localId, it.content) },
                            onShare = { shareText(shareContext, it.content) },
                            onFeedback = { message, value ->
                                scope.launch {
                                    // A rating failure is shown through errorState. The rating is
                                    // sent with the message's localId, while the speech toggle and
                                    // share actions use the message content directly.
                                    runCatching { coordinator.rateMessage(accountId, message.localId, value) }
                                        .onFailure { errorState.value = it.message }
                                }
                            },
                            onShowMore = { messageLimitState.intValue = messageLimitState.intValue + 100 },
                            modifier = Modifier.weight(1.0f).fillMaxWidth(),
                            sendTimings = coordinator.sendTimings.snapshot()
                        )
                    }
                }
                // Fades the transcript out beneath the top bar
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(88.dp)
                        .background(
                            Brush.verticalGradient(
                                0f to palette.background.copy(alpha = 0.98f),
                                0.62f to palette.background.copy(alpha = 0.82f),
                                1f to Color.Transparent
                            )
                        )
                )
                // ChatTopBar takes its arguments by position, so the order matters: open drawer,
                // new chat, busy flag, actions-menu state and setter, open search, a has-chat
                // flag, a flag for a missing or fresh chat, the incognito flag and toggle, pinned
                // flag and toggle, rename, delete, theme, sync, and modifier. It is aligned to the
                // top of the Box so it covers the faded start of the transcript.
                ChatTopBar(
                    { scope.launch { drawerState.open() } },
                    {
                        // startNewChat gets every holder that belongs to the current conversation:
                        // the message draft, selection, pending text, search, match index and
                        // actions menu. This lets it reset them together when leaving the chat.
                        startNewChat(photoDrafts, currentChat, incognitoActiveState, incognitoChat, messageState, errorState, selectedChatState, pendingComposerTextState, searchOpenState, messageQueryState, matchIndexState, actionsOpenState)
                    },
                    busyState.value,
                    actionsOpenState.value,
                    { actionsOpenState.value = it },
                    { searchOpenState.value = true },
                    currentChat != null,
                    currentChat == null || freshChat,
                    incognitoActiveState.value,
                    {
                        // The same button switches incognito mode either way, based on the current
                        // value of incognitoActiveState.
                        if (incognitoActiveState.value) {
                            // Leaving incognito goes through incognitoChat and also touches the
                            // message draft and error holders.
                            exitIncognito(incognitoChat, incognitoActiveState, messageState, errorState)
                        } else {
                            // Starting incognito also gets the photo drafts, the current chat, the
                            // model selection and the model list. This lets it adjust the draft
                            // and pick a model when entering the mode.
                            startIncognito(incognitoChat, photoDrafts, currentChat, incognitoActiveState, messageState, errorState, selectedModelState, modelsState)
                        }
                    },
                    openChatEntity?.pinned == true,
                    {
                        // The pin toggle does nothing until the chat entity is loaded, because it
                        // needs the entity's localId and current pinned value.
                        if (openChatEntity != null) {
                            scope.launch {
                                // The new pinned value is the negation of the openChatEntity
                                // snapshot. Two quick taps before the entity refreshes would both
                                // send the same value.
                                runCatching { coordinator.setChatPinned(accountId, openChatEntity.localId, !openChatEntity.pinned) }
                                    .onFailure { errorState.value = it.message }
                            }
                        }
                    },
                    {
                        // The target and prefilled title are set before renameOpenState turns
                        // true, so the dialog already has them when it first renders. With no
                        // loaded entity, the title field starts empty.
                        renameTargetState.value = currentChat
                        renameTitleState.value = openChatEntity?.title ?: ""
                        renameOpenState.value = true
                    },
                    {
                        // The delete target is set before the dialog opens. If currentChat is
                        // null, the target is null.
                        deleteTargetState.value = currentChat
                        deleteOpenState.value = true
                    },
                    darkTheme,
                    onToggleTheme,
                    { scope.launch { syncChatWorkspace(coordinator, accountId, selectedChatState) } },
                    Modifier.align(Alignment.TopCenter)
                )
            }
            // Photo drafts are keyed by chat id; a new chat uses the empty key
            val draftKey = currentChat ?: ""
            // Looks up the photo draft for this chat, using the empty key when no chat is open.
            // The same draftKey is used to attach and remove photos below, so a draft stays with
            // the chat it was picked in.
            val attachment = photoDrafts[draftKey]
            // True only outside incognito, when the latest upload's state is one of the three
            // listed states. A null latestUpload gives a null state, which is not in the set, so
            // the result is false.
            val uploadInFlight = !incognitoActiveState.value &&
                latestUpload?.state in setOf("queued", "creating", "uploading")
            // The upload strip needs showUpload and a non-null latestUpload, and it is hidden in
            // incognito, where incognito has its own error banner.
            if (!incognitoActiveState.value && showUpload && latestUpload != null) {
                UploadStatusStrip(latestUpload)
            }
            // The error snack shows only outside incognito. The incognito error uses the banner at
            // the top instead.
            if (!incognitoActiveState.value && errorState.value != null) {
                val currentError = errorState.value
                // The effect is keyed by the error text, so a new message restarts the 4-second
                // timer. After the delay, the error is cleared only if it is still the same text.
                // For example, an error that becomes "B" at 3 s is not cleared at 4 s by the timer
                // started for "A".
                LaunchedEffect(currentError) {
                    delay(4_000L)
                    if (errorState.value == currentError) {
                        errorState.value = null
                    }
                }
                // The dismiss callback clears the error right away. That also changes the effect's
                // key, so the pending timer is cancelled.
                ComposerErrorSnack(currentError ?: "", { errorState.value = null })
            }
            // The list is recomputed only when modelOptions changes. It feeds only the incognito
            // composer, which lists available models without the auto option, while the regular
            // composer gets the full modelOptions list.
            val selectableModels = remember(modelOptions) {
                modelOptions.filter { it.available && !it.isAuto }
            }
            // The bottom safe-drawing inset lifts the composer above the navigation bar and the
            // on-screen keyboard.
            Box(
                Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            ) {
                Column(Modifier.fillMaxWidth()) {
                    if (!incognitoActiveState.value) {
                        // The plan-limit hint is hidden in incognito. The null-or-value check is
                        // left to PlanLimitHint.
                        PlanLimitHint(planLimits)
                    }
                    if (incognitoActiveState.value) {
                        // The incognito composer has photos turned off, canSend always true, and
                        // isAutoModel always false. Choosing a model or reasoning level here only
                        // sets local state and does not go through the coordinator, unlike the
                        // regular composer. Its busy and streaming flags both come from
                        // incognitoBusyState, and Stop goes to incognitoChat.
                        ChatComposer(
                            messageState.value,
                            { messageState.value = it },
                            incognitoBusyState.value,
                            selectedModelState.value != null,
                            {
                                // submitIncognito reads the model, draft and busy state and sends
                                // through incognitoChat instead of the coordinator.
                                submitIncognito(scope, selectedModelState, messageState, incognitoBusyState, errorState, incognitoChat, effectiveReasoning)
                            },
                            photosEnabled = false,
                            canSend = true,
                            modelName = selectedModelEntity?.displayName ?: "",
                            modelIcon = selectedModelEntity?.displayIcon ?: selectedModelEntity?.company,
                            modelCompany = selectedModelEntity?.company,
                            isAutoModel = false,
                            selectedModelId = selectedModelState.value,
                            models = selectableModels,
                            onModelSelected = { selectedModelState.value = it },
                            reasoningLevels = reasoningLevels,
                            reasoningLevel = effectiveReasoning,
                            onReasoningSelected = { level -> reasoningLevelState.value = level },
                            onToggleVoice = {
                                toggleVoice(listening, speechInput, audioPermissionGranted, microphonePermission, messageState)
                            },
                            onCancelVoice = { messageState.value = speechInput.cancelAndRestoreDraft() },
                            listening = listening,
                            voiceLevel = voiceLevel,
                            voicePhase = voicePhase,
                            voicePreview = voicePreview,
                            voiceError = voiceError,
                            onLanguageSelected = speechInput::setLanguage,
                            voiceAvailable = speechInput.available,
                            streaming = incognitoBusyState.value,
                            onStop = { incognitoChat.stop() },
                            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 10.dp)
                        )
                    } else {
                        // The busy flag means `busyState || (uploadInFlight && retryPaused !=
                        // true)`, because && binds tighter than ||. An upload whose retries are
                        // paused therefore does not count as busy. canSend is false while an
                        // upload is in flight. For a new chat it is otherwise true, and for an
                        // existing chat it needs a loaded entity with complete history that is not
                        // moderated. isAutoModel is true when the model id is "auto" or its
                        // display name matches the fixed literal, ignoring case. A null display
                        // name gives false. streaming is hidden during an upload, and Stop goes to
                        // stopActiveGeneration, which sets stoppingState.
                        ChatComposer(
                            messageState.value,
                            { messageState.value = it },
                            busyState.value || uploadInFlight && latestUpload?.retryPaused != true,
                            selectedModelState.value != null,
                            {
                                // submit gets both selectedChatState and the photo drafts, so it
                                // can send a draft photo with the text and update the selected
                                // chat when a new chat is created from the empty key. Choosing a
                                // model or reasoning level in this composer updates local state
                                // right away and saves it through the coordinator in a separate
                                // launch.
                                submit(currentChat, photoDrafts, scope, selectedModelState, messageState, busyState, coordinator, accountId, effectiveReasoning, selectedChatState, incognitoActiveState, errorState)
                            },
                            attachment,
                            onAttachPhoto = {
                                pickerTargetState.value = draftKey
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            },
                            onRemovePhoto = { photoDrafts.remove(draftKey) },
                            canSend = !uploadInFlight &&
                                (currentChat == null || openChatEntity != null && openChatEntity.historyComplete && !openChatEntity.moderated),
                            modelName = selectedModelEntity?.displayName ?: "",
                            modelIcon = selectedModelEntity?.displayIcon ?: selectedModelEntity?.company,
                            modelCompany = selectedModelEntity?.company,
                            isAutoModel = selectedModelEntity?.id == "auto" ||
                                selectedModelEntity?.displayName.equals("\u0410\u0432\u0442\u043e", ignoreCase = true),
                            selectedModelId = selectedModelState.value,
                            models = modelOptions,
                            onModelSelected = {
                                selectedModelState.value = it
                                scope.launch { coordinator.setSelectedModel(accountId, it) }
                            },
                            reasoningLevels = reasoningLevels,
                            reasoningLevel = effectiveReasoning,
                            onReasoningSelected = { level ->
                                reasoningLevelState.value = level
                                scope.launch { coordinator.setReasoningLevel(accountId, level) }
                            },
                            onToggleVoice = {
                                toggleVoice(listening, speechInput, audioPermissionGranted, microphonePermission, messageState)
                            },
                            onCancelVoice = { messageState.value = speechInput.cancelAndRestoreDraft() },
                            listening = listening,
                            voiceLevel = voiceLevel,
                            voicePhase = voicePhase,
                            voicePreview = voicePreview,
                            voiceError = voiceError,
                            onLanguageSelected = speechInput::setLanguage,
                            voiceAvailable = speechInput.available,
                            streaming = streaming && !uploadInFlight,
                            stopping = stoppingState.value,
                            onStop = {
                                stopActiveGeneration(currentChat, scope, stoppingState, coordinator, accountId, errorState)
                            },
                            modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 10.dp)
                        )
                    }
                }
            }
        }
    }
}
