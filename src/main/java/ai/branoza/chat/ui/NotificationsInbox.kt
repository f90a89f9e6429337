/*
 * Shows the notifications inbox as a full-screen dialog with a personal tab and a system tab.
 * NotificationsInbox loads both lists from a NotificationSource into one InboxState, and InboxList
 * draws from that state; the personal list first goes through inboxGroups, which sorts it under
 * day titles and folds repeats. Taps launch suspend helpers in the composition's coroutine scope:
 * openPersonal, openSystem, markAllRead and react. Each helper calls the source, then writes new
 * copies of the lists back into the state, and most of them end with refreshUnread, which passes
 * the server's unread count to the callback. While state.detail is set, the detail view takes the
 * list's place, and back or dismiss clears it before the dialog can close.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.BranozaLinks
import ai.branoza.chat.data.api.Notification
import ai.branoza.chat.data.api.SystemEntry
import ai.branoza.chat.data.api.parseServerTime
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Title of the day group for notifications without a readable date. */
private const val UndatedGroupTitle = "Ранее"

/** The tone of a severity (critical, warning, info); anything else reads as info. */
internal fun severityTone(severity: String, palette: BranozaPalette): SeverityTone = when (severity) {
    "critical" -> SeverityTone("Критично", palette.danger, palette.dangerSoft, palette.danger.copy(alpha = 0.4f))
    "warning" -> SeverityTone("Важно", palette.amber, palette.amberSoft, palette.amber.copy(alpha = 0.4f))
    else -> SeverityTone("Инфо", palette.textMuted, palette.surface2, palette.border)
}

/** Repeats of one notification: the same category, title and body. */
private fun sameNotice(a: Notification, b: Notification): Boolean =
    a.category == b.category && a.title == b.title && a.body == b.body

/**
 * Personal notifications under the day titles of [chatDayTime], in the server's order (newest
 * first). A run of repeats within a day shows as one row, its newest, with the run's length.
 */
internal fun inboxGroups(items: List<Notification>, nowMs: Long, zone: ZoneId): List<InboxGroup> {
    // Groups are built in one pass, and only the last group is ever compared. Grouping therefore
    // relies on items arriving in time order; a day title that comes back after another day's
    // items starts a second group with the same title.
    val groups = ArrayList<InboxGroup>()
    for (item in items) {
        // A createdAt that parseServerTime cannot read falls under UndatedGroupTitle. Such items
        // form their own run wherever they appear in the order.
        val title = parseServerTime(item.createdAt)?.let { chatDayTime(it, nowMs, zone).day } ?: UndatedGroupTitle
        val last = groups.lastOrNull()
        // The first item, and every item whose day differs from the previous one, opens a new
        // group with a single row of count 1. As a result, repeats never merge across two days.
        if (last == null || last.title != title) {
            groups += InboxGroup(title, listOf(InboxRow(item, 1)))
            continue
        }
        // Only the group's last row is compared, so only adjacent repeats fold. Example: notices
        // A, A, B, A on one day give rows A×2, B, A.
        val previous = last.rows.last()
        val rows = if (sameNotice(previous.item, item)) {
            // The kept row is the earlier one, which is the newest when the input is newest first.
            // Its item stays the same and only the repeat count grows, so the row's key and its
            // click target remain the newest copy.
            last.rows.dropLast(1) + previous.copy(repeat = previous.repeat + 1)
        } else {
            last.rows + InboxRow(item, 1)
        }
        // The lists and data classes are immutable, so the last group is replaced by a copy that
        // carries the new rows.
        groups[groups.lastIndex] = last.copy(rows = rows)
    }
    return groups
}

/**
 * Personal details keep system = false, so react sends their reaction through reactNotification
 * using the notification id.
 */
internal fun Notification.toDetail(): NotificationDetail = NotificationDetail(
    id = id,
    system = false,
    title = title,
    body = body,
    severity = severity,
    category = category,
    createdAt = createdAt,
    read = read,
    reaction = ownReaction,
    actionUrl = actionUrl,
    actionLabel = actionLabel,
)

/** A broadcast's detail is keyed by its broadcast id, which its reaction goes to. */
internal fun SystemEntry.toDetail(): NotificationDetail = NotificationDetail(
    id = broadcastId,
    system = true,
    title = title,
    body = body,
    severity = severity,
    category = "system",
    createdAt = publishedAt,
    read = read,
    reaction = ownReaction,
    actionUrl = null,
    actionLabel = null,
)

/** Day and time of a server timestamp, or "" when it does not parse. */
private fun noticeTime(iso: String): String =
    parseServerTime(iso)?.let { chatDayTime(it, System.currentTimeMillis(), ZoneId.systemDefault()) }
        ?.let { "${it.day}, ${it.time}" }
        .orEmpty()

/** Reads the unread count again and hands it to the tabs and to [onUnreadChange] (the bell). */
private suspend fun refreshUnread(state: InboxState, source: NotificationSource, onUnreadChange: (Int) -> Unit) {
    // When unread() returns null, neither the state nor the callback is touched, and the last
    // known count stays on the tabs and the bell.
    source.unread()?.let {
        state.unread = it
        onUnreadChange(it.count)
    }
}

/** Opens a personal row; it and its unread repeats are marked read. */
private suspend fun openPersonal(
    state: InboxState,
    source: NotificationSource,
    item: Notification,
    onUnreadChange: (Int) -> Unit,
) {
    // The detail is set before any server call, so it opens at once, whether or not marking as
    // read later succeeds.
    state.detail = item.toDetail()
    // The search covers the whole personal list, not just the tapped row's group. Every unread
    // notice with the same category, title and body is included, even one that sits under another
    // day.
    val unread = state.personal.orEmpty().filter { !it.read && sameNotice(it, item) }
    // If nothing matching is unread, there is no markRead call and no unread refresh.
    if (unread.isEmpty()) return
    // markRead runs one id at a time, in order. Only the ids it returns true for are flipped
    // locally; the failed ones stay unread in the list.
    val marked = unread.filter { source.markRead(it.id) }.map { it.id }.toSet()
    // A new list is assigned so that the composition sees the change. A list that has not loaded
    // (null) stays null.
    state.personal = state.personal?.map { if (it.id in marked) it.copy(read = true) else it }
    // The count is re-read even after partial failures, so the tabs show the server's figure
    // rather than a local tally.
    refreshUnread(state, source, onUnreadChange)
}

/** Opens a broadcast; it is marked read through its notification, when it has one. */
private suspend fun openSystem(
    state: InboxState,
    source: NotificationSource,
    entry: SystemEntry,
    onUnreadChange: (Int) -> Unit,
) {
    // As with personal rows, the detail shows before the server call.
    state.detail = entry.toDetail()
    val notificationId = entry.notificationId
    // An entry that is already read, or that has no notificationId, makes no server call and no
    // unread refresh.
    if (entry.read || notificationId == null) return
    // Broadcast entries are matched by broadcastId. On failure the list is left as it was, but the
    // count below is still refreshed.
    if (source.markRead(notificationId)) {
        state.system = state.system?.map { if (it.broadcastId == entry.broadcastId) it.copy(read = true) else it }
    }
    refreshUnread(state, source, onUnreadChange)
}

/**
 * markingAll stays true for the whole call, which makes canMarkAll false and disables the header
 * button against a second tap. The finally block clears the flag even on an exception or
 * cancellation.
 */
private suspend fun markAllRead(state: InboxState, source: NotificationSource, onUnreadChange: (Int) -> Unit) {
    state.markingAll = true
    try {
        // Local copies in both tabs are set to read only when the server reports success.
        if (source.markAllRead()) {
            state.personal = state.personal?.map { it.copy(read = true) }
            state.system = state.system?.map { it.copy(read = true) }
        }
        // The count is refreshed after a failure too, since the server's count may still have
        // changed.
        refreshUnread(state, source, onUnreadChange)
    } finally {
        state.markingAll = false
    }
}

/** Sends the reaction of the open detail; the server's echo replaces the shown one. */
private suspend fun react(state: InboxState, source: NotificationSource, reaction: String) {
    // With no open detail there is nothing to react to, and no call is made.
    val detail = state.detail ?: return
    // reactingId disables both reaction buttons of this detail during the call. The finally block
    // clears it even when the source throws.
    state.reactingId = detail.id
    val echo = try {
        // System details carry the broadcast id (see SystemEntry.toDetail), so they go to
        // reactBroadcast; every other detail goes to reactNotification.
        if (detail.system) source.reactBroadcast(detail.id, reaction) else source.reactNotification(detail.id, reaction)
    } finally {
        state.reactingId = null
    }
    // A failed call keeps the reaction the server had.
    echo ?: return
    // The user may have gone back, or opened another notice, while the call ran. The open detail
    // is updated only if it is still the one that reacted.
    if (state.detail?.id == detail.id) state.detail = state.detail?.copy(reaction = echo)
    // The list entry is updated whether or not the detail is still open, so reopening it shows the
    // echoed reaction.
    if (detail.system) {
        state.system = state.system?.map { if (it.broadcastId == detail.id) it.copy(ownReaction = echo) else it }
    } else {
        state.personal = state.personal?.map { if (it.id == detail.id) it.copy(ownReaction = echo) else it }
    }
}

/**
 * The notifications inbox, opened from the drawer's bell: the personal and system tabs with their
 * unread counts, a notification's detail with its reactions and safe action link, and mark-all.
 * Every change of the unread count goes to [onUnreadChange]; web pages open through [onOpenUrl].
 */
@Composable
internal fun NotificationsInbox(
    source: NotificationSource,
    onUnreadChange: (Int) -> Unit,
    onOpenUrl: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The state is keyed on source, so a new source starts with empty lists, the first tab and no
    // detail.
    val state = remember(source) { InboxState() }
    val scope = rememberCoroutineScope()
    // Launched coroutines can outlive a recomposition. Reading the callback through
    // rememberUpdatedState makes them call the latest onUnreadChange without restarting the load
    // effect.
    val unreadChanged by rememberUpdatedState(onUnreadChange)
    val publishUnread: (Int) -> Unit = { unreadChanged(it) }
    // The effect reruns when the retry button increments reloadKey, and Compose cancels any run
    // still in flight.
    LaunchedEffect(source, state.reloadKey) {
        state.loading = true
        try {
            // The two lists load one after the other, personal first.
            val personal = source.personal()
            val system = source.system()
            // A null result keeps the list already shown, so a failed retry does not blank a tab
            // that loaded earlier.
            personal?.let { state.personal = it }
            system?.let { state.system = it }
            // The error row shows when either list failed. Example: personal loads and system
            // returns null, so the personal tab fills and failed is true.
            state.failed = personal == null || system == null
            // The unread count is read even when a list failed.
            refreshUnread(state, source, publishUnread)
        } finally {
            // loading is reset in finally so the retry button comes back after cancellation or an
            // exception.
            state.loading = false
        }
    }
    // A back press first closes an open detail. Only a second press, with no detail open,
    // dismisses the inbox.
    Dialog(
        onDismissRequest = { if (state.detail != null) state.detail = null else onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(branoza.surface)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // state.detail is read once into a local so that the null check smart-casts and the
            // branch and its arguments see the same value.
            val detail = state.detail
            if (detail != null) {
                NotificationDetailView(
                    detail = detail,
                    reacting = state.reactingId == detail.id,
                    onBack = { state.detail = null },
                    onReact = { reaction -> scope.launch { react(state, source, reaction) } },
                    onOpenUrl = onOpenUrl,
                )
            } else {
                InboxList(state, source, scope, publishUnread, onOpenUrl, onDismiss)
            }
        }
    }
}

/** The header, the tabs and the open tab's list. */
@Composable
private fun InboxList(
    state: InboxState,
    source: NotificationSource,
    scope: CoroutineScope,
    publishUnread: (Int) -> Unit,
    onOpenUrl: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // Mark-all is enabled only when the last known count is above zero and no mark-all is
        // running. A count that has not loaded (null) counts as 0.
        InboxHeader(
            canMarkAll = (state.unread?.count ?: 0) > 0 && !state.markingAll,
            onMarkAll = { scope.launch { markAllRead(state, source, publishUnread) } },
            onSettings = { onOpenUrl(source.notificationSettingsUrl()) },
            onDismiss = onDismiss,
        )
        InboxTabs(state)
        HorizontalDivider(color = branoza.borderSubtle)
        // The error row sits above the tab's list, so data from an earlier load stays visible
        // under it.
        if (state.failed) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Не удалось загрузить уведомления.",
                    color = branoza.danger,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // Retry is disabled while a load runs. Incrementing reloadKey restarts the
                // LaunchedEffect in NotificationsInbox.
                TextButton(onClick = { state.reloadKey++ }, enabled = !state.loading) {
                    Text("Повторить", color = branoza.amberText)
                }
            }
        }
        when (state.tab) {
            InboxTab.PERSONAL -> {
                val personal = state.personal
                // Grouping reruns only when the personal list instance changes. The current time
                // is captured at that moment, so day titles keep that reference point until the
                // list changes.
                val groups = remember(personal) {
                    inboxGroups(personal.orEmpty(), System.currentTimeMillis(), ZoneId.systemDefault())
                }
                // A list that has not loaded (null) and an empty list both show InboxEmpty, whose
                // text depends only on whether a load is running.
                if (personal == null || personal.isEmpty()) {
                    InboxEmpty(loading = state.loading)
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp)) {
                        groups.forEachIndexed { index, group ->
                            item(key = "group-$index") { InboxGroupTitle(group.title) }
                            // Row keys use item ids, so ids must be unique across the list;
                            // LazyColumn does not accept duplicate keys. Group keys use the index
                            // instead, because titles can repeat.
                            items(group.rows.size, key = { "row-${group.rows[it].item.id}" }) { rowIndex ->
                                val row = group.rows[rowIndex]
                                // Tapping a folded row opens its newest item, and openPersonal
                                // then marks every unread repeat of it.
                                InboxItem(
                                    title = row.item.title,
                                    body = row.item.body,
                                    tone = severityTone(row.item.severity, branoza),
                                    time = noticeTime(row.item.createdAt),
                                    read = row.item.read,
                                    repeat = row.repeat,
                                    onClick = {
                                        scope.launch { openPersonal(state, source, row.item, publishUnread) }
                                    },
                                )
                            }
                        }
                    }
                }
            }
            InboxTab.SYSTEM -> {
                val system = state.system
                if (system == null || system.isEmpty()) {
                    InboxEmpty(loading = state.loading)
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp)) {
                        // Keys use broadcastId, so every broadcast id in the list must be unique.
                        items(system.size, key = { "broadcast-${system[it].broadcastId}" }) { index ->
                            val entry = system[index]
                            // System entries are never folded, so their repeat is always 1 and no
                            // count mark appears.
                            InboxItem(
                                title = entry.title,
                                body = entry.body,
                                tone = severityTone(entry.severity, branoza),
                                time = noticeTime(entry.publishedAt),
                                read = entry.read,
                                repeat = 1,
                                onClick = { scope.launch { openSystem(state, source, entry, publishUnread) } },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InboxHeader(canMarkAll: Boolean, onMarkAll: () -> Unit, onSettings: () -> Unit, onDismiss: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Уведомления",
            modifier = Modifier.weight(1f),
            color = branoza.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // When disabled, the label also switches to the faint color, so the button does not look
        // tappable.
        TextButton(onClick = onMarkAll, enabled = canMarkAll) {
            Text("Прочитать все", color = if (canMarkAll) branoza.amberText else branoza.textFaint, fontSize = 13.sp)
        }
        IconButton(onClick = onSettings) {
            Icon(
                Icons.Default.Settings,
                contentDescription = "Настройки уведомлений",
                tint = branoza.textMuted,
                modifier = Modifier.size(20.dp),
            )
        }
        IconButton(onClick = onDismiss) {
            Icon(
                BranozaIcons.close,
                contentDescription = "Закрыть уведомления",
                tint = branoza.textMuted,
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/** The two tabs; each names its unread count. */
@Composable
private fun InboxTabs(state: InboxState) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        InboxTab.entries.forEach { tab ->
            val selected = state.tab == tab
            // The badge count comes from the unread data for the tab's audience kind, and is 0
            // before any count has loaded.
            val count = state.unread?.forTab(tab.audienceKind) ?: 0
            val shape = RoundedCornerShape(10.dp)
            // Each tab takes an equal share of the width, and only the selected tab gets the amber
            // border and fill.
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 36.dp)
                    .clip(shape)
                    .border(1.dp, if (selected) branoza.amber else branoza.borderSubtle, shape)
                    .background(if (selected) branoza.amberSoft else Color.Transparent)
                    .selectable(selected = selected, role = Role.Tab) { state.tab = tab }
                    .semantics { contentDescription = if (count > 0) "${tab.label}, непрочитанных: $count" else tab.label }
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    tab.label,
                    color = if (selected) branoza.amberText else branoza.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                if (count > 0) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (count > 99) "99+" else count.toString(),
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(branoza.amber)
                            .padding(horizontal = 5.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
private fun InboxEmpty(loading: Boolean) {
    // The message is top-aligned in the space left below the header and tabs.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.TopCenter) {
        Text(
            if (loading) "Загрузка…" else "Уведомлений нет",
            color = branoza.textMuted,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun InboxGroupTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp),
        color = branoza.textFaint,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** One card: the severity mark, title, two lines of the body, its time and repeat count. */
@Composable
private fun InboxItem(
    title: String,
    body: String,
    tone: SeverityTone,
    time: String,
    read: Boolean,
    repeat: Int,
    onClick: () -> Unit,
) {
    // Unread cards take the severity's ring and soft fill; read cards get a subtle border and a
    // transparent background.
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, if (read) branoza.borderSubtle else tone.ring, shape)
            .background(if (read) Color.Transparent else tone.soft)
            .clickable(role = Role.Button, onClickLabel = "Открыть уведомление", onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The severity dot, padded to line up with the first line of the title.
        Box(
            Modifier
                .padding(top = 5.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(tone.icon),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight with fill = false lets the title shrink and ellipsize only when
                // needed, keeping room for the repeat mark.
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = branoza.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (read) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count mark appears only for folded runs. Example: a run of three shows "×3".
                if (repeat > 1) {
                    Spacer(Modifier.width(6.dp))
                    Text("×$repeat", color = branoza.textMuted, fontSize = 12.sp)
                }
            }
            // A blank body is left out, so the card does not leave an empty line.
            if (body.isNotBlank()) {
                Text(
                    body,
                    color = branoza.textSecondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                listOf(tone.label, time).filter { it.isNotEmpty() }.joinToString(" · "),
                modifier = Modifier.padding(top = 4.dp),
                color = branoza.textFaint,
                fontSize = 11.sp,
            )
        }
        // The amber dot, with its own spoken description, marks cards that are still unread.
        if (!read) {
            Box(
                Modifier
                    .padding(start = 8.dp, top = 5.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(branoza.amber)
                    .semantics { contentDescription = "Не прочитано" },
            )
        }
    }
}

/** A notification in full: its reactions and, when it has a safe one, its action link. */
@Composable
private fun NotificationDetailView(
    detail: NotificationDetail,
    reacting: Boolean,
    onBack: () -> Unit,
    onReact: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // The tone sets the color of the label chip below.
    val tone = severityTone(detail.severity, branoza)
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = branoza.textSecondary,
                modifier = Modifier.size(20.dp),
            )
        }
        // The header names the tab the detail came from.
        Text(
            if (detail.system) InboxTab.SYSTEM.label else InboxTab.PERSONAL.label,
            color = branoza.textMuted,
            fontSize = 13.sp,
        )
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            tone.label,
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .border(1.dp, tone.ring, RoundedCornerShape(6.dp))
                .background(tone.soft)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = tone.icon,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(detail.title, color = branoza.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The time line shows only when the timestamp parsed.
        noticeTime(detail.createdAt).takeIf { it.isNotEmpty() }?.let {
            Text(it, color = branoza.textFaint, fontSize = 12.sp)
        }
        Text(detail.body, color = branoza.textSecondary, fontSize = 14.sp, lineHeight = 20.sp)
        // The button appears only when BranozaLinks.safeActionUrl returns a URL. That returned
        // URL, not the raw actionUrl, is what gets opened, and the label falls back to a fixed
        // text.
        BranozaLinks.safeActionUrl(detail.actionUrl)?.let { url ->
            TextButton(
                onClick = { onOpenUrl(url) },
                modifier = Modifier.border(1.dp, branoza.border, RoundedCornerShape(12.dp)),
            ) {
                Text(detail.actionLabel ?: "Открыть", color = branoza.amberText)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A button shows as selected when the stored reaction equals its value. Both buttons
            // are disabled while any reaction call for this detail runs.
            ReactionButton("Нравится", detail.reaction == "like", enabled = !reacting, flipped = false) { onReact("like") }
            ReactionButton("Не нравится", detail.reaction == "dislike", enabled = !reacting, flipped = true) { onReact("dislike") }
        }
    }
}

@Composable
private fun ReactionButton(label: String, selected: Boolean, enabled: Boolean, flipped: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    // Both reaction buttons use the same thumb icon; the dislike button turns it 180 degrees. The
    // whole box is dimmed to half opacity while disabled.
    Box(
        Modifier
            .size(40.dp)
            .clip(shape)
            .border(1.dp, if (selected) branoza.amber else branoza.borderSubtle, shape)
            .background(if (selected) branoza.amberSoft else Color.Transparent)
            .selectable(selected = selected, enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .alpha(if (enabled) 1f else 0.5f),
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own, because the box's semantics already carries the
        // label.
        Icon(
            Icons.Default.ThumbUp,
            contentDescription = null,
            tint = if (selected) branoza.amberText else branoza.textMuted,
            modifier = Modifier.size(18.dp).rotate(if (flipped) 180f else 0f),
        )
    }
}
