/*
 * Draws the chat screen in Compose: the top bar and find-in-chat bar, the empty states and the
 * notice and error cards, the saved and incognito transcripts, each message's row and actions, and
 * the composer with its photo, model, reasoning and dictation controls. Messages, attachments,
 * uploads and flags arrive as parameters, and most actions leave through callbacks, so the caller
 * owns the chat data and decides what happens. Copying is the exception: it writes to the
 * clipboard directly. Local state covers only what the UI itself needs: list scroll, which
 * composer popup is open, reasoning folds, the dictation language and per-photo loading. Both
 * transcripts draw through MessageRow, which picks the body and passes the status line and buttons
 * to MessageActions.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.PhotoUploadEntity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil3.compose.AsyncImage
import org.json.JSONObject
import kotlin.math.roundToInt

/** Height of [ChatTopBar] below the status bar. */
internal val ChatTopBarHeight = 56.dp

/** Statuses of a message whose send or answer is still running. */
internal val InFlightStatuses = setOf("queued", "submitting", "streaming")

/** Languages offered for dictation; VoiceStream starts with the first. */
private val VoiceLanguages = listOf("ru" to "Русский", "en" to "English")

/**
 * These are top-level values, so each icon is built once and shared by every row. CopyIcon marks
 * the copy action, and StopIcon replaces the play icon while a message is being read aloud.
 */
private val CopyIcon: ImageVector = strokeIcon("copy", listOf("M9 9H19V19H9Z", "M15 9V5H5V15H9"))
private val StopIcon: ImageVector = strokeIcon("stop", listOf("M7 7H17V17H7Z"))

/**
 * The diagram build and store calls an answer's [AssistantContent] makes. The transcript's
 * parameters carry only the image loaders, so the workspace provides these around it, bound to its
 * coordinator, account and open chat.
 */
internal class DiagramActions(
    val generate: suspend (String, String, String, Int, String) -> UiChatCoordinator.DiagramResult,
    val persist: suspend (String, Int, JSONObject) -> Unit,
)

/** Without a provider an answer still renders; only building a diagram fails. */
internal val LocalDiagramActions = staticCompositionLocalOf {
    // error() throws IllegalStateException only when one of these lambdas is called, not when the
    // local is read. The local is static, so providing a different DiagramActions instance
    // recomposes everything under the provider, not only the composables that read it.
    DiagramActions(
        { _, _, _, _, _ -> error("LocalDiagramActions is not provided") },
        { _, _, _ -> error("LocalDiagramActions is not provided") },
    )
}

/**
 * The bar over the transcript: the drawer button, the incognito toggle, new chat and the chat's
 * action menu. Incognito is entered only from a fresh chat; chat actions need a chat and are off
 * in incognito, whose transcript is not the chat's.
 */
@Composable
internal fun ChatTopBar(
    onOpenDrawer: () -> Unit,
    onNewChat: () -> Unit,
    busy: Boolean,
    actionsOpen: Boolean,
    onActionsOpenChange: (Boolean) -> Unit,
    onOpenSearch: () -> Unit,
    hasChat: Boolean,
    freshChat: Boolean,
    incognito: Boolean,
    onToggleIncognito: () -> Unit,
    pinned: Boolean,
    onTogglePin: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    darkTheme: Boolean,
    onToggleTheme: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = branoza
    // Example: with hasChat true and incognito true this is false, and search, pin, rename and
    // delete are all greyed out. The theme and refresh items do not depend on this value.
    val chatActions = hasChat && !incognito
    // Order matters: the inset padding comes before height, so the status bar inset is added on
    // top of the 56 dp. If height came first, the inset would be taken out of the 56 dp and the
    // buttons would be squeezed.
    Row(
        modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
            .height(ChatTopBarHeight)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TopBarButton(Icons.Filled.Menu, "Меню", onOpenDrawer)
        // The title keeps its weight even when its text is empty, so it always pushes the buttons
        // after it to the end of the bar. Its amber colour matches the active tint of the lock
        // button.
        Text(
            if (incognito) "Инкогнито" else "",
            Modifier.weight(1f).padding(horizontal = 8.dp),
            color = palette.amberText,
            maxLines = 1,
            style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        )
        // A send being queued shows as a small spinner.
        if (busy) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = palette.textMuted)
        }
        // When neither flag is set, the lock button is not composed at all. The one button both
        // enters and leaves incognito: its label and tint follow incognito, and onToggleIncognito
        // decides which way to go.
        if (freshChat || incognito) {
            TopBarButton(
                BranozaIcons.lock,
                if (incognito) "Выйти из инкогнито" else "Инкогнито",
                onToggleIncognito,
                tint = if (incognito) palette.amberText else palette.textSecondary,
            )
        }
        // New chat has no guard, so it stays enabled in incognito and while busy.
        TopBarButton(Icons.Filled.Add, "Новый чат", onNewChat)
        Box {
            // Opening only reports true upward. The menu expands when the caller passes
            // actionsOpen back as true, so the caller owns whether it is open.
            TopBarButton(Icons.Filled.MoreVert, "Действия с чатом", { onActionsOpenChange(true) })
            // Each item closes the menu before it acts.
            DropdownMenu(
                expanded = actionsOpen,
                onDismissRequest = { onActionsOpenChange(false) },
                modifier = Modifier.background(palette.elevated),
            ) {
                TopBarMenuItem("Поиск по чату", chatActions) { onActionsOpenChange(false); onOpenSearch() }
                // The label names the action the tap will take. Pinning and unpinning both go
                // through onTogglePin.
                TopBarMenuItem(if (pinned) "Открепить чат" else "Закрепить чат", chatActions) {
                    onActionsOpenChange(false)
                    onTogglePin()
                }
                TopBarMenuItem("Переименовать", chatActions) { onActionsOpenChange(false); onRename() }
                // Delete uses the danger colour only while it is enabled. When chatActions is
                // false, TopBarMenuItem draws it in the faint colour like the other disabled
                // items.
                TopBarMenuItem("Удалить чат", chatActions, palette.danger) { onActionsOpenChange(false); onDelete() }
                // Theme switching is enabled in every state. The label names the theme it switches
                // to, not the current one.
                TopBarMenuItem(if (darkTheme) "Светлая тема" else "Тёмная тема", true) {
                    onActionsOpenChange(false)
                    onToggleTheme()
                }
                // Refresh is disabled whenever the busy spinner is showing.
                TopBarMenuItem("Обновить", !busy) { onActionsOpenChange(false); onRefresh() }
            }
        }
    }
}

/**
 * Wraps a 22 dp icon in a 44 dp touch target. The description becomes the button's accessibility
 * label.
 */
@Composable
private fun TopBarButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    tint: Color = branoza.textSecondary,
) {
    IconButton(onClick = onClick, modifier = Modifier.size(44.dp)) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(22.dp), tint = tint)
    }
}

/**
 * A disabled item is drawn in the faint colour, which overrides any colour passed in, and
 * DropdownMenuItem ignores its clicks.
 */
@Composable
private fun TopBarMenuItem(text: String, enabled: Boolean, color: Color = branoza.textPrimary, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(text, color = if (enabled) color else branoza.textFaint, style = TextStyle(fontSize = 15.sp)) },
        onClick = onClick,
        enabled = enabled,
    )
}

/**
 * Find in chat: the query field, "n из m" for the current match, previous/next and close. The
 * field takes focus when the bar opens.
 */
@Composable
internal fun ChatSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    resultCount: Int,
    currentIndex: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    val palette = branoza
    // The requester is remembered across recompositions. The effect is keyed on Unit, so it runs
    // once each time the bar enters composition: reopening the bar focuses the field again, while
    // typing does not request focus again.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    val shape = RoundedCornerShape(14.dp)
    // The clip, the background and the border all use one shape, so the fill and the outline
    // follow the same 14 dp corners. The inner start padding only sets the search icon in from the
    // edge.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clip(shape)
            .background(palette.surface2)
            .border(1.dp, palette.borderSubtle, shape)
            .heightIn(min = 44.dp)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(BranozaIcons.search, contentDescription = null, modifier = Modifier.size(16.dp), tint = palette.textMuted)
        // The weight lets the field take the width between the icon and the buttons. singleLine
        // keeps Enter from adding a line break.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
                .focusRequester(focus)
                .semantics { contentDescription = "Текст поиска" },
            singleLine = true,
            textStyle = TextStyle(color = palette.textPrimary, fontSize = 15.sp),
            cursorBrush = SolidColor(palette.amber),
            decorationBox = { field ->
                Box {
                    // The hint sits under the field in the same Box and appears only while the
                    // query is exactly empty. A query of spaces hides the hint, and it also shows
                    // no count.
                    if (query.isEmpty()) {
                        Text("Найти в чате", color = palette.placeholder, style = TextStyle(fontSize = 15.sp))
                    }
                    field()
                }
            },
        )
        // The count shows once something is typed; the shown index is one-based.
        if (query.isNotBlank()) {
            // Example: currentIndex 2 with resultCount 5 shows "3 из 5". A resultCount of 0 shows
            // the no-matches text whatever the index is.
            Text(
                if (resultCount == 0) "Нет совпадений" else "${currentIndex + 1} из $resultCount",
                color = palette.textMuted,
                maxLines = 1,
                style = TextStyle(fontSize = 12.sp),
            )
        }
        // Both arrows are disabled when there are no results, so onPrevious and onNext never run
        // on an empty match list. What happens past the first or last match is up to the caller.
        IconButton(onClick = onPrevious, enabled = resultCount > 0) { PreviousMatchIcon(palette) }
        // The next button reuses the up chevron turned 180 degrees, so it points down.
        IconButton(onClick = onNext, enabled = resultCount > 0) {
            Icon(
                BranozaIcons.chevronUp,
                contentDescription = "Следующее совпадение",
                modifier = Modifier.size(16.dp).rotate(180f),
                tint = palette.textSecondary,
            )
        }
        // Close is always enabled. Clearing the query and hiding the bar are left to onClose.
        IconButton(onClick = onClose) {
            Icon(BranozaIcons.close, contentDescription = "Закрыть поиск", modifier = Modifier.size(16.dp), tint = palette.textSecondary)
        }
    }
}

/** The empty state of a new chat. */
@Composable
internal fun ChatWelcome(modifier: Modifier = Modifier) =
    EmptyChatState("Чем могу помочь?", "Выберите модель и напишите сообщение.", modifier) {
        BrandGlyph(iconKey = "branoza", company = null, size = 44.dp)
    }

/** The empty state of an incognito chat. */
@Composable
internal fun IncognitoWelcome(modifier: Modifier = Modifier) =
    EmptyChatState("Инкогнито-чат", "Сообщения не сохраняются в истории и исчезнут, когда вы выйдете из инкогнито.", modifier) {
        // The lock uses the amber text colour, matching the incognito title and the active lock
        // button in the top bar.
        Icon(BranozaIcons.lock, contentDescription = null, modifier = Modifier.size(40.dp), tint = branoza.amberText)
    }

/** An empty chat's centred mark, title and hint. */
@Composable
private fun EmptyChatState(title: String, hint: String, modifier: Modifier, mark: @Composable () -> Unit) {
    val palette = branoza
    // The caller's modifier comes first, so any size the caller gives it sets the column's area,
    // and the arrangement then centres the mark, title and hint in that area. The 32 dp side
    // padding keeps a long hint away from the edges.
    Column(
        modifier.padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        mark()
        // There is a 14 dp gap under the mark and a 6 dp gap between title and hint.
        Spacer(Modifier.height(14.dp))
        Text(
            title,
            color = palette.textPrimary,
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            hint,
            color = palette.textMuted,
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
        )
    }
}

/** Shown over the transcript while the model list is empty; the retry reloads it. */
@Composable
internal fun ModelsUnavailable(retry: () -> Unit) {
    val palette = branoza
    NoticeRow(palette.textSecondary) {
        // The weighted text wraps and leaves room for the retry button at the end. Retry only
        // calls back; the row stays until the caller stops composing it.
        Text(
            "Список моделей не загружен.",
            Modifier.weight(1f),
            color = palette.textSecondary,
            style = TextStyle(fontSize = 13.sp),
        )
        TextButton(onClick = retry) { Text("Повторить", color = palette.link, style = TextStyle(fontSize = 13.sp)) }
    }
}

/** Shown while the open chat's history is incomplete, which also keeps sending off. */
@Composable
internal fun HistoryLoadingHint(loading: Boolean) {
    val palette = branoza
    NoticeRow(palette.textMuted) {
        // The spinner shows only while loading. If loading stops with the history still
        // incomplete, the row stays and shows the static message instead of going away.
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp, color = palette.textMuted)
        }
        // The 8 dp start padding stays even when there is no spinner before the text.
        Text(
            if (loading) "Загружаем историю чата…" else "История чата загружена не полностью; отправка недоступна.",
            Modifier.weight(1f).padding(start = 8.dp),
            color = palette.textMuted,
            style = TextStyle(fontSize = 13.sp),
        )
    }
}

/**
 * Shell shared by the two notices. The border colour is drawn at 30% alpha, so textSecondary for
 * missing models and textMuted for history give two faint outline strengths on the same surface.
 */
@Composable
private fun NoticeRow(border: Color, content: @Composable RowScope.() -> Unit) {
    val palette = branoza
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(shape)
            .background(palette.surface2)
            .border(1.dp, border.copy(alpha = 0.3f), shape)
            .heightIn(min = 40.dp)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The state of the chat's latest photo upload, with its progress while it uploads. */
@Composable
internal fun UploadStatusStrip(upload: PhotoUploadEntity) {
    val palette = branoza
    // Progress is the offset the server confirmed against the file size.
    val progress = if (upload.size > 0) (upload.offset.toFloat() / upload.size).coerceIn(0f, 1f) else 0f
    // Progress example: an offset of 524288 out of a size of 2097152 gives 0.25 and "25%". A size
    // of 0 skips the division, which would give NaN or infinity, and reads as 0. coerceIn caps an
    // offset past the size at 100%. retryPaused is checked before state, so a paused upload reads
    // as paused whatever its state is. An unlisted state falls through to the waiting text.
    val text = when {
        upload.retryPaused -> "Загрузка фото приостановлена"
        upload.state == "creating" -> "Готовим загрузку фото…"
        upload.state == "uploading" -> "Загрузка фото: ${(progress * 100).roundToInt()}%"
        upload.state == "complete" -> "Фото загружено"
        upload.state == "failed" -> "Не удалось загрузить фото"
        else -> "Фото ждёт загрузки"
    }
    // The polite live region makes screen readers announce each new text, such as a changed
    // percentage, after whatever they are already reading.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(
            text,
            color = if (upload.state == "failed") palette.danger else palette.textMuted,
            style = TextStyle(fontSize = 12.sp),
        )
        // The bar shows only for an upload that is running and not paused. A paused row whose
        // state is "uploading" shows only the paused text.
        if (upload.state == "uploading" && !upload.retryPaused) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(2.dp),
                color = palette.amber,
                trackColor = palette.borderSubtle,
            )
        }
    }
}

/** The composer's error line; the caller clears it after a while or on dismiss. */
@Composable
internal fun ComposerErrorSnack(message: String, onDismiss: () -> Unit) {
    // Differs from IncognitoErrorBanner only in the dismiss button's accessibility label. Both
    // draw through ErrorCard.
    ErrorCard(message, "Скрыть ошибку", onDismiss)
}

/** The incognito flow's error, shown at the top of its transcript. */
@Composable
internal fun IncognitoErrorBanner(error: String, onDismiss: () -> Unit) {
    ErrorCard(error, "Скрыть", onDismiss)
}

/**
 * The polite live region makes screen readers announce the error when it appears or changes,
 * without moving focus. The icon has no description because the text carries the message.
 */
@Composable
private fun ErrorCard(text: String, dismissLabel: String, onDismiss: () -> Unit) {
    val palette = branoza
    val shape = RoundedCornerShape(12.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(shape)
            .background(palette.dangerSoft)
            .border(1.dp, palette.danger.copy(alpha = 0.45f), shape)
            .padding(start = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(BranozaIcons.circleAlert, contentDescription = null, modifier = Modifier.size(16.dp), tint = palette.danger)
        Text(
            text,
            Modifier.weight(1f).padding(horizontal = 8.dp, vertical = 10.dp),
            color = palette.textPrimary,
            style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
        )
        // Dismiss only calls back. The card stays on screen until the caller stops showing it.
        IconButton(onClick = onDismiss) {
            Icon(BranozaIcons.close, contentDescription = dismissLabel, modifier = Modifier.size(16.dp), tint = palette.textSecondary)
        }
    }
}

/**
 * The open chat's messages, newest at the bottom: the last [visibleMessageLimit] of [messages],
 * with a "show older" row above them when more exist. Search matches are tinted and the active one
 * is scrolled into view, widening the window when it lies above it.
 */
@Composable
internal fun Transcript(
    messages: List<MessageEntity>,
    visibleMessageLimit: Int,
    attachments: Map<String, List<AttachmentEntity>>,
    uploadsByAttachment: Map<String, PhotoUploadEntity>,
    streamStates: Map<String, String>,
    chatServerId: String?,
    regeneratingMessageId: String?,
    onRetry: (MessageEntity) -> Unit,
    onResend: (MessageEntity) -> Unit,
    onEdit: (MessageEntity) -> Unit,
    onLoadMessageImage: suspend (MessageEntity, AttachmentEntity, PhotoUploadEntity?, Int, Int) -> ImageBitmap?,
    onLoadAttachmentImage: suspend (AttachmentEntity, Int, Int) -> ImageBitmap?,
    matchedMessageIds: List<String>,
    activeMatchIndex: Int,
    showMatchIndex: Boolean,
    activeMessageId: String?,
    onToggleSpeak: (MessageEntity) -> Unit,
    onShare: (MessageEntity) -> Unit,
    onFeedback: (MessageEntity, String?) -> Unit,
    onShowMore: () -> Unit,
    modifier: Modifier = Modifier,
    sendTimings: List<SendTiming> = emptyList(),
) {
    // Below, each row looks up timingLines by its createdAt, so a SendTiming id has to equal its
    // user message's createdAt value. associate keeps the last timing when an id repeats. Only
    // user rows keep the line, so an assistant row with the same timestamp gets none.
    val palette = branoza
    val listState = rememberLazyListState()
    // A send round is keyed by its user message's creation time.
    val timingLines = sendTimings.associate { it.id to formatTiming(it) }
    // The list is laid out bottom-up, so it runs over the window newest first.
    val items = remember(messages, visibleMessageLimit) { messages.takeLast(visibleMessageLimit).asReversed() }
    // The transcript is busy while a send, an answer or a regeneration is running.
    val transcriptBusy = regeneratingMessageId != null || messages.any { it.status in InFlightStatuses }
    // getOrNull turns an index outside the list into null. For example, index 3 in a 3-item list
    // after the matches shrank gives null, and then no row is tinted as active and nothing
    // scrolls.
    val activeMatch = matchedMessageIds.getOrNull(activeMatchIndex)
    // A new message at the bottom brings the list back down to it (the list would otherwise keep
    // the message that was at the bottom in place).
    LaunchedEffect(items.firstOrNull()?.localId) {
        // Keyed on the newest message's localId. The list jumps to item 0, the bottom in the
        // reversed layout, on the first composition, when a message is appended and when the chat
        // changes. Streaming into an existing message or showing older ones keeps that id, so
        // neither scrolls. requestScrollToItem takes effect at the next layout, without animation.
        if (items.isNotEmpty()) listState.requestScrollToItem(0)
    }
    // items.size is a key too. After onShowMore widens the window, the effect runs again with the
    // larger list: it scrolls once the match falls inside the window, and asks for more again
    // while it is still above. A match id that is not in messages at all does nothing.
    LaunchedEffect(activeMatch, showMatchIndex, items.size) {
        if (!showMatchIndex || activeMatch == null) return@LaunchedEffect
        val index = items.indexOfFirst { it.localId == activeMatch }
        if (index >= 0) {
            // If any key changes during the animation, LaunchedEffect cancels the scroll and
            // starts over with the new values.
            listState.animateScrollToItem(index)
        } else if (messages.any { it.localId == activeMatch }) {
            onShowMore()
        }
    }
    LazyColumn(
        modifier = modifier,
        state = listState,
        reverseLayout = true,
        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Rows are keyed by localId, so each row keeps its remembered state, such as an open
        // reasoning fold, when messages are added below or older ones appear above.
        items(items.size, key = { items[it].localId }) { index ->
            // Index must lie within items; the edit text below is looked up in messages instead.
            val m = items[index]
            // Tinting needs showMatchIndex. With it false, no row is tinted even when
            // matchedMessageIds is not empty.
            val matched = showMatchIndex && m.localId in matchedMessageIds
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        when {
                            // There are three tints: a row that is not matched stays transparent,
                            // the active match gets amberSoft, and any other match gets the hover
                            // colour.
                            !matched -> Color.Transparent
                            m.localId == activeMatch -> palette.amberSoft
                            else -> palette.hover
                        },
                    ),
            ) {
                // Regenerate needs a synced assistant message, a known chat, an idle transcript and a
                // status other than "unknown". Resend applies to failed, unknown or stopped messages that
                // are user messages or have no serverId. editOldText is the latest user message created
                // strictly before this one, or "" if there is none.
                MessageRow(
                    msg = m,
                    atts = attachments[m.localId] ?: emptyList(),
                    uploads = uploadsByAttachment,
                    speaking = activeMessageId == m.localId,
                    onSpeak = TranscriptSpeakAction(onToggleSpeak, m),
                    onShare = { onShare(m) },
                    rating = m.rating,
                    onRate = { r -> onFeedback(m, r) },
                    modelLabel = streamStates[m.localId],
                    canRegenerate = m.role == "assistant" && m.serverId != null && chatServerId != null && !transcriptBusy && m.status != "unknown",
                    regenerating = regeneratingMessageId == m.localId,
                    onRegenerate = { onRetry(m) },
                    canResend = (m.status == "failed" || m.status == "unknown" || m.status == "stopped") && (m.serverId == null || m.role == "user"),
                    onResend = { onResend(m) },
                    canEdit = m.role == "user" && chatServerId != null && !transcriptBusy,
                    onEdit = { onEdit(m) },
                    editOldText = messages.lastOrNull { it.role == "user" && it.createdAt < m.createdAt }?.content.orEmpty(),
                    onLoadMessageImage = onLoadMessageImage,
                    onLoadAttachmentImage = onLoadAttachmentImage,
                    timing = timingLines[m.createdAt].takeIf { m.role == "user" },
                )
            }
        }
        // Laid out last in the reversed list, so it sits above the oldest shown message.
        if (messages.size > items.size) {
            // Example: 50 messages with a limit of 30 give 30 items, index 0 being the newest
            // message, so this row shows. With 20 messages, takeLast returns all 20 and the row is
            // not added.
            item(key = "show-older") { with(TranscriptLoadOlderItem(onShowMore, palette)) { invoke() } }
        }
    }
}

/**
 * One message: its photos, then a user bubble or the assistant's answer (the thinking indicator
 * until text arrives), then its status and actions. Editing needs an earlier user message
 * ([editOldText]): the branch starts at the answer to it.
 */
@Composable
internal fun MessageRow(
    msg: MessageEntity,
    atts: List<AttachmentEntity>,
    uploads: Map<String, PhotoUploadEntity> = emptyMap(),
    speaking: Boolean,
    onSpeak: () -> Unit,
    onShare: () -> Unit,
    rating: String? = null,
    onRate: (String?) -> Unit = {},
    modelLabel: String? = null,
    canRegenerate: Boolean = false,
    regenerating: Boolean = false,
    regenerateEnabled: Boolean = true,
    onRegenerate: () -> Unit = {},
    canResend: Boolean = false,
    onResend: () -> Unit = {},
    canEdit: Boolean = false,
    onEdit: () -> Unit = {},
    editOldText: String? = null,
    onLoadMessageImage: suspend (MessageEntity, AttachmentEntity, PhotoUploadEntity?, Int, Int) -> ImageBitmap? =
        { _, _, _, _, _ -> null },
    onLoadAttachmentImage: suspend (AttachmentEntity, Int, Int) -> ImageBitmap? = { _, _, _ -> null },
    timing: String? = null,
) {
    val palette = branoza
    val user = msg.role == "user"
    // The in-flight check decides two things: whether an empty answer shows the thinking
    // indicator, and whether MessageActions shows the live model label and withholds the buttons.
    val inFlight = msg.status in InFlightStatuses
    // The body and status come from presentMessage. A null body draws nothing for a user message
    // and hides speak, copy and share below.
    val presentation = presentMessage(msg.content, msg.status, msg.error, msg.moderated)
    // Photos, body and actions stack with 6 dp gaps. In the MessageActions call below, a user
    // message whose presentation has no status shows its timing line. canEdit is also cleared when
    // editOldText is null or empty, so the chat's first user message offers no edit.
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (user) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each attachment gets one tile, along with its own upload looked up by the attachment's
        // localId. That upload is null when there is none.
        atts.forEach { attachment ->
            MessageImage(msg, attachment, uploads[attachment.localId], onLoadMessageImage, onLoadAttachmentImage)
        }
        when {
            // The user branch is checked first, so a user message still in flight shows its
            // bubble. Only non-user messages can get the thinking indicator. The bubble is at most
            // 520 dp wide.
            user -> presentation.body?.let { body ->
                Text(
                    body,
                    Modifier
                        .widthIn(max = 520.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(palette.bubbleUser)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = palette.bubbleUserText,
                    style = TextStyle(fontSize = 16.sp, lineHeight = 23.sp),
                )
            }
            // Until the first text arrives, the indicator carries the live model status.
            inFlight && msg.content.isBlank() -> ThinkingIndicator(liveStatus = modelLabel, queued = msg.status == "queued")
            // A moderated answer skips both the reasoning fold and AssistantContent and shows its
            // body in muted italics. orEmpty gives an empty text when presentMessage returns no
            // body.
            msg.moderated -> Text(
                presentation.body.orEmpty(),
                color = palette.textMuted,
                style = TextStyle(fontSize = 15.sp, fontStyle = FontStyle.Italic),
            )
            else -> {
                // The reasoning fold needs non-blank reasoning, and the answer needs non-blank
                // content. A finished answer with empty content shows at most the fold.
                msg.reasoning?.takeIf { it.isNotBlank() }?.let { ReasoningNote(it) }
                if (msg.content.isNotBlank()) {
                    val diagrams = LocalDiagramActions.current
                    // AssistantContent gets the provided generate and persist functions directly,
                    // so the rows beneath it can build and store diagrams without these being
                    // passed as parameters.
                    AssistantContent(msg, diagrams.generate, diagrams.persist, Modifier.fillMaxWidth())
                }
            }
        }
        // While text streams in, the live model status replaces the generic status label; a sent
        // message without one shows its send round's timings.
        MessageActions(
            msg,
            if (inFlight && !modelLabel.isNullOrBlank()) presentation.copy(status = modelLabel) else presentation.copy(status = presentation.status ?: timing),
            speaking, onSpeak, onShare, rating, onRate,
            canRegenerate, regenerating, regenerateEnabled, onRegenerate,
            canResend, onResend,
            canEdit && !editOldText.isNullOrEmpty(), onEdit,
        )
    }
}

/**
 * The status line and the actions under a message. An answer still waiting for text shows only
 * the thinking indicator above, and a message still in flight offers no actions yet.
 */
@Composable
private fun MessageActions(
    message: MessageEntity,
    presentation: MessagePresentation,
    speaking: Boolean,
    onSpeak: () -> Unit,
    onShare: () -> Unit,
    rating: String?,
    onRate: (String?) -> Unit,
    canRegenerate: Boolean,
    regenerating: Boolean,
    regenerateEnabled: Boolean,
    onRegenerate: () -> Unit,
    canResend: Boolean,
    onResend: () -> Unit,
    canEdit: Boolean,
    onEdit: () -> Unit,
) {
    val palette = branoza
    val clipboard = LocalClipboardManager.current
    val inFlight = message.status in InFlightStatuses
    // An answer still waiting for its first text returns before drawing anything, status included,
    // because the thinking indicator above already carries that status. A user message in flight
    // skips this return and shows its status line.
    if (inFlight && message.role != "user" && message.content.isBlank()) return
    // A failed message draws its status in the danger colour. Every other status is muted.
    presentation.status?.let { status ->
        Text(
            status,
            color = if (message.status == "failed") palette.danger else palette.textMuted,
            style = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
        )
    }
    // Only settled messages get buttons. A streaming answer that already has text shows its status
    // line and no actions until its status leaves InFlightStatuses.
    if (inFlight) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The buttons appear in this order: resend, edit, speak, copy, share, the two ratings,
        // then regenerate.
        if (canResend) MessageAction(Icons.AutoMirrored.Filled.Send, "Отправить снова", onResend)
        if (canEdit) MessageAction(Icons.Filled.Edit, "Изменить", onEdit)
        // Text that is not shown (moderated or empty) is not read out, copied or shared.
        if (presentation.body != null && !message.moderated) {
            // One button both starts and stops speech. onSpeak does the toggling; speaking only
            // switches the icon, label and tint.
            MessageAction(
                if (speaking) StopIcon else Icons.Filled.PlayArrow,
                if (speaking) "Остановить озвучивание" else "Озвучить",
                onSpeak,
                tint = if (speaking) palette.amberText else palette.textMuted,
            )
            // This copies message.content as stored, not presentation.body, so the clipboard gets
            // the stored text even where presentMessage shows something else.
            MessageAction(CopyIcon, "Копировать сообщение", { clipboard.setText(AnnotatedString(message.content)) })
            MessageAction(Icons.Filled.Share, "Поделиться", onShare)
        }
        // Ratings belong to the server's copy of an answer; a second tap clears one.
        if (message.role == "assistant" && message.serverId != null && !message.moderated) {
            // Example: with rating "like", tapping like sends null and tapping dislike sends
            // "dislike", which replaces it. With no rating, each button sends its own value.
            RatingButton("Нравится", rating == "like", false) { onRate(if (rating == "like") null else "like") }
            RatingButton("Не нравится", rating == "dislike", true) { onRate(if (rating == "dislike") null else "dislike") }
        }
        if (canRegenerate) {
            // While regenerating, a spinner takes the button's place, so it cannot be tapped
            // again. regenerateEnabled greys the button out but does not hide it.
            if (regenerating) {
                CircularProgressIndicator(Modifier.padding(8.dp).size(16.dp), strokeWidth = 2.dp, color = palette.textMuted)
            } else {
                MessageAction(Icons.Filled.Refresh, "Перегенерировать", onRegenerate, enabled = regenerateEnabled)
            }
        }
    }
}

@Composable
private fun MessageAction(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tint: Color = branoza.textMuted,
) {
    // The touch target is 34 dp around a 17 dp icon. The tint is set explicitly, so a disabled
    // button draws it at 40% alpha itself instead of relying on the IconButton's content colour.
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(34.dp)) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(17.dp), tint = if (enabled) tint else tint.copy(alpha = 0.4f))
    }
}

/**
 * Like and dislike share the thumb-up icon, and dislike turns it 180 degrees. onCheckedChange
 * ignores the new checked value, so the caller's onClick alone decides the next rating.
 */
@Composable
private fun RatingButton(description: String, checked: Boolean, down: Boolean, onClick: () -> Unit) {
    val palette = branoza
    IconToggleButton(checked = checked, onCheckedChange = { onClick() }, modifier = Modifier.size(34.dp)) {
        Icon(
            Icons.Filled.ThumbUp,
            contentDescription = description,
            modifier = Modifier.size(16.dp).rotate(if (down) 180f else 0f),
            tint = if (checked) palette.amberText else palette.textMuted,
        )
    }
}

/** The provider's reasoning of an answer, folded away until asked for. */
@Composable
private fun ReasoningNote(text: String) {
    val palette = branoza
    // The fold starts closed. rememberSaveable keeps it open across configuration changes and,
    // inside the lazy list, while its row scrolls out of view and back.
    var open by rememberSaveable { mutableStateOf(false) }
    Column {
        TextButton(onClick = { open = !open }, contentPadding = PaddingValues(horizontal = 0.dp)) {
            Text(if (open) "Скрыть рассуждения" else "Показать рассуждения", color = palette.textMuted, style = TextStyle(fontSize = 13.sp))
        }
        if (open) {
            Text(text, color = palette.textMuted, style = TextStyle(fontSize = 13.sp, lineHeight = 19.sp))
        }
    }
}

/**
 * A message photo, decoded at the tile's size: the message's loader first (the upload's or the
 * attachment's file, else the server copy), then the attachment's own.
 */
@Composable
private fun MessageImage(
    message: MessageEntity,
    attachment: AttachmentEntity,
    upload: PhotoUploadEntity?,
    onLoadMessageImage: suspend (MessageEntity, AttachmentEntity, PhotoUploadEntity?, Int, Int) -> ImageBitmap?,
    onLoadAttachmentImage: suspend (AttachmentEntity, Int, Int) -> ImageBitmap?,
) {
    val palette = branoza
    // The tile is a fixed 220 dp square. Both loaders get its size in pixels, for example 605 by
    // 605 at a density of 2.75, so decoding targets the tile and not the full image.
    val side = 220.dp
    val sidePx = with(LocalDensity.current) { side.roundToPx() }
    // loading resets to true only when the attachment's localId changes. A reload for a new file
    // path leaves it false, and the previous bitmap stays on screen until the new result replaces
    // it.
    var loading by remember(attachment.localId) { mutableStateOf(true) }
    // Reloaded when the attachment row or its upload's file changes, e.g. once the server copy exists.
    val image by produceState<ImageBitmap?>(null, attachment, upload?.filePath) {
        // The attachment's own loader runs only when the message loader returns null. If both
        // return null, loading turns false with no bitmap and the tile shows the unavailable text.
        value = onLoadMessageImage(message, attachment, upload, sidePx, sidePx) ?: onLoadAttachmentImage(attachment, sidePx, sidePx)
        loading = false
    }
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.size(side).clip(shape).background(palette.surface2).border(1.dp, palette.borderSubtle, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated state into a local value lets the when below smart-cast it to
        // non-null.
        val bitmap = image
        when {
            // Crop fills the square while keeping the aspect ratio and cuts off the overflow.
            bitmap != null -> Image(bitmap, contentDescription = "Фото", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            loading -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = palette.textMuted)
            else -> Text("Фото недоступно", color = palette.textMuted, style = TextStyle(fontSize = 12.sp))
        }
    }
}

/** The incognito messages, newest at the bottom, drawn with the same rows as a chat. */
@Composable
internal fun IncognitoTranscript(
    messages: List<IncognitoMessage>,
    activeMessageId: String?,
    onToggleSpeak: (IncognitoMessage) -> Unit,
    onShare: (IncognitoMessage) -> Unit,
    modifier: Modifier = Modifier,
) {
    val listState = rememberLazyListState()
    // There is no window or search here: every incognito message is listed. asReversed gives a
    // reversed view, so index 0 is the newest message, which the reversed layout draws at the
    // bottom.
    val items = remember(messages) { messages.asReversed() }
    // The list jumps to the bottom on the first composition and when a new message id appears.
    // Streaming into the same message keeps the id and does not scroll.
    LaunchedEffect(items.firstOrNull()?.id) {
        if (items.isNotEmpty()) listState.requestScrollToItem(0)
    }
    LazyColumn(
        modifier = modifier,
        state = listState,
        reverseLayout = true,
        contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Rows are keyed by the incognito message id. The adapted entity below gets createdAt 0;
        // MessageRow and MessageActions never read createdAt, only role, content, status, error,
        // reasoning, moderation and serverId.
        items(items.size, key = { items[it].id }) { index ->
            // index must lie within items; otherwise items[index] throws.
            val message = items[index]
            // IncognitoMessage has no attachments; adapt it to the MessageEntity shape MessageRow expects.
            val entity = MessageEntity(
                "incognito",
                message.id,
                "incognito",
                null,
                role = message.role,
                content = message.content,
                createdAt = 0L,
                status = message.status,
                error = message.error,
                reasoning = message.reasoning,
            )
            // Keyed on onToggleSpeak and message, so MessageRow gets the same callbacks across
            // recompositions until either key changes.
            val speak = remember(onToggleSpeak, message) { SpeakItemAction(onToggleSpeak, message) }
            val share = remember(onShare, message) { ShareItemAction(onShare, message) }
            // No attachments are passed and regeneration is disabled for incognito messages.
            MessageRow(
                msg = entity,
                atts = emptyList<AttachmentEntity>(),
                speaking = activeMessageId == message.id,
                onSpeak = speak,
                onShare = share,
                canRegenerate = false,
            )
        }
    }
}

/**
 * The message field with its controls: photo, model and reasoning chips, dictation and send (stop
 * while an answer streams). Sending needs text or a photo, a model, no send running, and what the
 * caller's [canSend] requires. While dictating, the draft and the text being recognised replace
 * the field and the voice toolbar replaces the controls.
 */
@Composable
internal fun ChatComposer(
    value: String,
    onValueChange: (String) -> Unit,
    busy: Boolean,
    hasModel: Boolean,
    onSend: () -> Unit,
    attachment: ComposerAttachment? = null,
    onAttachPhoto: () -> Unit = {},
    onRemovePhoto: () -> Unit = {},
    photosEnabled: Boolean = true,
    canSend: Boolean,
    modelName: String,
    modelIcon: String?,
    modelCompany: String?,
    isAutoModel: Boolean,
    selectedModelId: String?,
    models: List<ModelOption>,
    onModelSelected: (String) -> Unit,
    reasoningLevels: List<String>,
    reasoningLevel: String?,
    onReasoningSelected: (String) -> Unit,
    onToggleVoice: () -> Unit,
    onCancelVoice: () -> Unit,
    listening: Boolean,
    voiceLevel: Float,
    voicePhase: VoicePhase,
    voicePreview: String,
    voiceError: String?,
    onLanguageSelected: (String) -> Unit,
    voiceAvailable: Boolean = true,
    streaming: Boolean,
    stopping: Boolean = false,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = branoza
    // Both chips write this single state, so at most one popup is open at a time. Tapping a chip
    // opens its panel, closes it if it is already open, or switches straight over from the other
    // panel. Plain remember means a configuration change closes any open popup.
    val panel = remember { mutableStateOf(ComposerPanel.NONE) }
    // Example: with canSend and hasModel true and busy false, a value of spaces with no attachment
    // gives false. The same value with a photo attached gives true, so a photo alone can be sent.
    val sendEnabled = canSend && hasModel && !busy && (value.isNotBlank() || attachment != null)
    val shape = RoundedCornerShape(22.dp)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The dictation error shows above everything else in the composer, whether or not
        // dictation is running.
        voiceError?.let { VoiceErrorBubble(it) }
        if (attachment != null) ComposerPhoto(attachment, onRemovePhoto)
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(palette.surface)
                .border(1.dp, palette.border, shape)
                .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 6.dp),
        ) {
            // return@Column ends the box's content early, so while listening the editable field,
            // the photo button, the chips and send are not composed at all. The draft shows as
            // committed text next to the live preview.
            if (listening) {
                VoicePreviewText(committed = value, preview = voicePreview, modifier = Modifier.fillMaxWidth().heightIn(min = 24.dp))
                // The toolbar's stop calls onToggleVoice, the same callback the mic button uses.
                // Cancel has its own callback.
                VoiceToolbar(voiceLevel, voicePhase, onCancel = onCancelVoice, onStop = onToggleVoice)
                return@Column
            }
            // maxLines 8 lets the field grow with its text up to eight lines and then scroll
            // inside.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 24.dp)
                    .semantics { contentDescription = "Сообщение" },
                textStyle = TextStyle(color = palette.textPrimary, fontSize = 16.sp, lineHeight = 24.sp),
                cursorBrush = SolidColor(palette.amber),
                maxLines = 8,
                decorationBox = { field ->
                    Box {
                        // The placeholder shows only while the draft is exactly empty, so a draft
                        // of spaces hides it.
                        if (value.isEmpty()) {
                            Text("Спросите что-нибудь…", color = palette.placeholder, style = TextStyle(fontSize = 16.sp, lineHeight = 24.sp))
                        }
                        field()
                    }
                },
            )
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (photosEnabled) {
                    // The button is off while a photo is attached or the composer is busy, so a
                    // message carries at most one photo.
                    IconButton(onClick = onAttachPhoto, enabled = attachment == null && !busy, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Add, contentDescription = "Прикрепить фото", modifier = Modifier.size(20.dp), tint = palette.textMuted)
                    }
                }
                // The chips take the free width first, so the model's name shows before any empty space.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // fill = false lets a short model name keep its own width instead of
                    // stretching the chip. A long name is ellipsized within the free width.
                    Box(Modifier.weight(1f, fill = false)) {
                        ComposerChip("Выбрать модель", { panel.value = if (panel.value == ComposerPanel.MODEL) ComposerPanel.NONE else ComposerPanel.MODEL }) {
                            // The auto model shows the app's own glyph.
                            BrandGlyph(iconKey = if (isAutoModel) "auto" else modelIcon, company = modelCompany, size = 16.dp)
                            Text(
                                modelName.ifBlank { "Модель" },
                                Modifier.padding(start = 6.dp),
                                color = palette.textSecondary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = TextStyle(fontSize = 13.sp),
                            )
                        }
                        // The popup is composed inside the chip's Box, so the position provider
                        // measures against the chip.
                        if (panel.value == ComposerPanel.MODEL) ModelPanelPopup(models, selectedModelId, onModelSelected, panel)
                    }
                    // No reasoning chip is shown when the model offers no levels.
                    if (reasoningLevels.isNotEmpty()) {
                        Box {
                            ComposerChip("Уровень рассуждений", { panel.value = if (panel.value == ComposerPanel.REASONING) ComposerPanel.NONE else ComposerPanel.REASONING }) {
                                // The chip shows "Усилие" until a level is chosen.
                                Text(
                                    reasoningLevel?.let(::effortShortLabel) ?: "Усилие",
                                    color = palette.textSecondary,
                                    maxLines = 1,
                                    style = TextStyle(fontSize = 13.sp),
                                )
                            }
                            if (panel.value == ComposerPanel.REASONING) {
                                ReasoningPanelPopup(reasoningLevels, reasoningLevel, onReasoningSelected, modelName, panel)
                            }
                        }
                    }
                }
                // When voiceAvailable is false, both the language button and the mic are hidden.
                if (voiceAvailable) {
                    VoiceLanguageButton(onLanguageSelected, enabled = !busy)
                    // The mic is off while busy or while an answer streams. The language picker is
                    // off only while busy.
                    VoiceMicButton(recording = listening, enabled = !busy && !streaming, onClick = onToggleVoice)
                }
                // While an answer streams, the stop button replaces send whatever sendEnabled is.
                if (streaming) StopButton(stopping, onStop) else SendButton(sendEnabled, onSend)
            }
        }
    }
}

/**
 * The description and the Button role sit on the whole clickable row, so accessibility reads each
 * chip as one button. Its height is at least 32 dp.
 */
@Composable
private fun ComposerChip(description: String, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val palette = branoza
    Row(
        Modifier
            .clip(CircleShape)
            .background(palette.chip)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description }
            .heightIn(min = 32.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** The model picker above its chip; choosing a model or tapping outside closes it. */
@Composable
private fun ModelPanelPopup(
    models: List<ModelOption>,
    selectedModelId: String?,
    onModelSelected: (String) -> Unit,
    panel: MutableState<ComposerPanel>,
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Example: a 360 dp wide screen gives 336 dp, while a 600 dp screen is capped at 420 dp.
    val width = minOf(configuration.screenWidthDp.dp - 24.dp, 420.dp)
    // Example: an 800 dp tall screen gives 480 dp, capped to 460 dp, while a 640 dp screen gives
    // 384 dp.
    val maxHeight = minOf(configuration.screenHeightDp.dp * 0.6f, 460.dp)
    // This is the status bar's top inset in pixels. Together with 8 dp it goes to the position
    // provider, which is rebuilt only when the density or the inset changes.
    val topInset = WindowInsets.statusBars.getTop(density)
    // A focusable popup takes focus, and back presses and taps outside reach onDismissRequest,
    // which closes the panel.
    Popup(
        popupPositionProvider = remember(density, topInset) {
            with(density) { CenteredAboveAnchorPositionProvider(8.dp.roundToPx(), 12.dp.roundToPx(), topInset + 8.dp.roundToPx()) }
        },
        onDismissRequest = { panel.value = ComposerPanel.NONE },
        properties = PopupProperties(focusable = true),
    ) {
        // ChatComposerModelPicker returns a composable that the trailing parentheses invoke. The
        // panel state is passed in so the picker can close it.
        PopoverEntrance { ChatComposerModelPicker(models, selectedModelId.orEmpty(), onModelSelected, width, maxHeight, panel)() }
    }
}

/** The reasoning slider above its chip; it stays open while the level is dragged. */
@Composable
private fun ReasoningPanelPopup(
    levels: List<String>,
    level: String?,
    onSelect: (String) -> Unit,
    modelName: String,
    panel: MutableState<ComposerPanel>,
) {
    val density = LocalDensity.current
    // The provider is remembered per density and keeps an 8 dp gap from the chip.
    Popup(
        popupPositionProvider = remember(density) { AboveAnchorPositionProvider(with(density) { 8.dp.roundToPx() }) },
        onDismissRequest = { panel.value = ComposerPanel.NONE },
        properties = PopupProperties(focusable = true),
    ) {
        // The transition state starts hidden with a visible target, so the enter animation runs
        // once when the popup opens: a 160 ms fade and a scale from 0.97 over 180 ms. remember
        // keeps it from starting over on recomposition.
        AnimatedVisibility(
            visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
            enter = fadeIn(tween(160)) + scaleIn(tween(180), initialScale = 0.97f),
            exit = fadeOut(tween(100)) + scaleOut(tween(120), targetScale = 0.97f),
        ) {
            // ReasoningControlContent returns a function that takes the AnimatedVisibilityScope,
            // applied here to this. Its close callback resets the shared panel to NONE.
            ReasoningControlContent(levels, level, onSelect, { panel.value = ComposerPanel.NONE }, modelName)(this)
        }
    }
}

/** The dictation language; the choice is kept while the screen lives. */
@Composable
private fun VoiceLanguageButton(onLanguageSelected: (String) -> Unit, enabled: Boolean) {
    val palette = branoza
    // open uses plain remember, so the menu closes on a configuration change, while the chosen
    // language is kept through rememberSaveable.
    var open by remember { mutableStateOf(false) }
    var language by rememberSaveable { mutableStateOf(VoiceLanguages.first().first) }
    Box {
        TextButton(
            onClick = { open = true },
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 6.dp),
            modifier = Modifier.heightIn(min = 32.dp).semantics { contentDescription = "Язык голосового ввода" },
        ) {
            // The button shows the code in capitals, for example "RU".
            Text(language.uppercase(), color = palette.textMuted, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium))
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, modifier = Modifier.background(palette.elevated)) {
            // A pick closes the menu, stores the code and reports it. The starting language is
            // never reported; only later picks are.
            VoiceLanguages.forEach { (code, title) ->
                DropdownMenuItem(
                    text = { Text(title, color = palette.textPrimary) },
                    onClick = {
                        open = false
                        language = code
                        onLanguageSelected(code)
                    },
                )
            }
        }
    }
}

@Composable
private fun SendButton(enabled: Boolean, onClick: () -> Unit) {
    val palette = branoza
    // clickable with enabled false ignores taps. The description and role sit on the Box, and the
    // icon has no description, so screen readers do not read the label twice.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(if (enabled) palette.sendBg else palette.sendBgDisabled)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Отправить" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (enabled) Color.White else palette.sendTextDisabled,
        )
    }
}

/** Stops the streaming answer; it is off while a stop is already on its way. */
@Composable
private fun StopButton(stopping: Boolean, onStop: () -> Unit) {
    val palette = branoza
    // Taps are ignored while stopping is true, so a second stop cannot be sent while one is on its
    // way.
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(palette.sendBg)
            .clickable(enabled = !stopping, role = Role.Button, onClick = onStop)
            .semantics { contentDescription = "Остановить" },
        contentAlignment = Alignment.Center,
    ) {
        // While stopping, a white spinner replaces the square stop mark.
        if (stopping) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White)
        } else {
            Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Color.White))
        }
    }
}

/**
 * The chosen photo above the field: its preview, the draft upload's progress or failure, and
 * the remove button.
 */
@Composable
private fun ComposerPhoto(attachment: ComposerAttachment, onRemove: () -> Unit) {
    val palette = branoza
    val shape = RoundedCornerShape(12.dp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 56 dp tile draws its border in the danger colour when the upload failed.
        Box(
            Modifier
                .size(56.dp)
                .clip(shape)
                .background(palette.surface2)
                .border(1.dp, if (attachment.failed) palette.danger else palette.borderSubtle, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The image loads from attachment.uri, cropped to fill the square.
            AsyncImage(
                model = attachment.uri,
                contentDescription = "Выбранное фото",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // A non-null progress draws a progress ring over the preview. Null hides the ring.
            attachment.progress?.let { progress ->
                CircularProgressIndicator(progress = { progress }, modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = palette.amber)
            }
        }
        // On failure, the text is shown next to the red-bordered tile.
        if (attachment.failed) {
            Text("Не удалось загрузить фото", Modifier.padding(start = 8.dp), color = palette.danger, style = TextStyle(fontSize = 12.sp))
        }
        // Remove stays enabled at all times, including while the photo uploads or after it failed.
        IconButton(onClick = onRemove) {
            Icon(BranozaIcons.close, contentDescription = "Убрать фото", modifier = Modifier.size(16.dp), tint = palette.textSecondary)
        }
    }
}
