/*
 * Turns plan-limit data (a PlanLimits with its PlanWindow list) into Russian-language UI: a
 * sidebar card with up to two usage pills, a bottom-sheet dialog with per-window details, and a
 * one-line hint. rememberPlanLimits seeds its state from PlanLimitsCache, then polls
 * loadPlanLimits for the current account and restarts its loop on each app resume. Plain helpers
 * such as usageTone, formatDurationRu, planResetLine, planHintLine and serverNow do the colour and
 * text work, taking times and zones as arguments. The dialog measures countdowns against an
 * estimated server clock that rememberTicker advances every 15 seconds. The hint uses the device
 * clock on a one-minute ticker.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.AppForeground
import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.PlanLimits
import ai.branoza.chat.data.api.PlanWindow
import ai.branoza.chat.data.api.loadPlanLimits
import ai.branoza.chat.data.api.parseServerTime

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

private const val HINT_POLL_MS = 120_000L
/**
 * rememberPlanLimits waits the longer period after a successful load and the shorter one after a
 * load that returned nothing.
 */
private const val SIDEBAR_POLL_MS = 60_000L
private const val SIDEBAR_RETRY_MS = 15_000L

/**
 * Each entry pairs a used percent with three RGB channels, and usageTone blends linearly between
 * the two stops around a value. Stops must stay sorted by percent and end at 100, so that every
 * value in 1..100 finds a bracket.
 */
private val toneStops = listOf(
    1 to listOf(52, 211, 153),
    30 to listOf(132, 204, 22),
    55 to listOf(234, 179, 8),
    75 to listOf(249, 115, 22),
    100 to listOf(239, 68, 68),
)

/**
 * Zero or negative usage gets the idle colour. Other values are clamped to 1..100, and the loop
 * picks the first stop at or above the value, together with the stop before it. Example: 40 falls
 * between stops 30 and 55, so f = (40 − 30) / 25 = 0.4, and the first channel is 132 + (234 − 132)
 * × 0.4 = 172.8, rounded to 173.
 */
internal fun usageTone(usedPercent: Int, idle: Color): Color {
    if (usedPercent <= 0) return idle

    val value = usedPercent.coerceIn(1, 100)
    var lower = toneStops.first()
    var upper = toneStops.last()
    for (i in 1 until toneStops.size) {
        if (value <= toneStops[i].first) {
            lower = toneStops[i - 1]
            upper = toneStops[i]
            break
        }
    }

    // Guards against dividing by zero if two stops ever share a percent.
    val span = (upper.first - lower.first).takeIf { it != 0 } ?: 1
    val f = ((value - lower.first).toFloat() / span).coerceIn(0f, 1f)
    fun channel(i: Int) = (lower.second[i] + (upper.second[i] - lower.second[i]) * f).roundToInt()
    return Color(channel(0), channel(1), channel(2))
}

/**
 * Works in whole seconds, with negatives clamped to zero, and shows only the two largest units,
 * dropping seconds. Example: 93,784,000 ms is 93,784 s, which is 1 day plus 7,384 s, so hours = 2
 * and the result is "1 д 2 ч".
 */
internal fun formatDurationRu(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    if (total < 60) return "меньше минуты"
    val days = total / 86_400
    val hours = (total % 86_400) / 3_600
    val minutes = (total % 3_600) / 60
    return when {
        days > 0 -> "$days д $hours ч"
        hours > 0 -> "$hours ч $minutes мин"
        else -> "$minutes мин"
    }
}

/**
 * Only the "session" key has its own label. Every other key, unknown ones included, is shown as
 * the week label.
 */
internal fun planWindowLabelRu(key: String): String = when (key) {
    "session" -> "5 часов"
    else -> "Неделя"
}

/**
 * Builds the countdown line for one window in the dialog. A window with 100% or more remaining
 * shows the full-capacity text. Example: resetsAt parsing to serverNowMs + 7,500,000 on a
 * non-exhausted window gives "До сброса: 2 ч 5 мин".
 */
internal fun planResetLine(window: PlanWindow, serverNowMs: Long): String {
    if (window.remainingPercent >= 100) return "Полный объём"

    // An exhausted window counts down to availableAt and falls back to resetsAt when that is null;
    // any other state uses resetsAt.
    val eta = (if (window.state == "exhausted") window.availableAt else null)
        ?: window.resetsAt
    val etaMs = eta?.let(::parseServerTime)
    val deltaMs = etaMs?.minus(serverNowMs)
    // A missing target, or one at or before the server clock, shows the reset-now text instead of
    // a zero or negative duration.
    return if (eta == null || deltaMs == null || deltaMs <= 0) {
        "Сброс сейчас"
    } else if (window.state == "exhausted") {
        "Доступно через: ${formatDurationRu(deltaMs)}"
    } else {
        "До сброса: ${formatDurationRu(deltaMs)}"
    }
}

/**
 * The formatters are built once. The Russian locale gives Russian month abbreviations in the
 * other-day pattern.
 */
private val hintTimeSameDay = DateTimeFormatter.ofPattern("HH:mm", Locale("ru"))
private val hintTimeOtherDay = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale("ru"))

/**
 * Returns an empty string for a null timestamp, and callers treat that as "no time to show". The
 * day comparison happens in the given zone, so a time just past local midnight gets the
 * day-and-month pattern even if it is only minutes away.
 */
internal fun formatHintTime(iso: String?, zone: ZoneId, nowMs: Long): String {
    val instant = iso?.let(::parseServerTime)?.let { Instant.ofEpochMilli(it) } ?: return ""
    val zoned = instant.atZone(zone)
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val fmt = if (zoned.toLocalDate() == today) hintTimeSameDay else hintTimeOtherDay
    return zoned.format(fmt)
}

/**
 * Yields null unless limits are enforced, a binding window is named, a window with that key exists
 * and its state is not "ok". Exhausted windows say when they are available again. Other states
 * give the remaining percent and the reset time.
 */
internal fun planHintLine(limits: PlanLimits, nowMs: Long, zone: ZoneId): String? {
    if (!limits.enforced) return null

    val binding = limits.bindingWindow ?: return null
    val window = limits.windows.firstOrNull { it.key == binding } ?: return null
    if (window.state == "ok") return null

    val label = planWindowLabelRu(window.key)
    val eta = (if (window.state == "exhausted") window.availableAt else null) ?: window.resetsAt
    val time = formatHintTime(eta, zone, nowMs)
    return when (window.state) {
        "exhausted" -> if (time.isNotEmpty()) "$label: доступно снова $time" else "$label: доступно после восстановления"
        else -> {
            val remaining = window.remainingPercent
            if (time.isNotEmpty()) "$label: осталось $remaining% · сброс $time" else "$label: осталось $remaining%"
        }
    }
}

/**
 * State is rebuilt from PlanLimitsCache whenever the session or account id changes, so a known
 * account shows its last cached limits before the first load finishes.
 */
@Composable
internal fun rememberPlanLimits(session: AuthSession): PlanLimits? {
    val accountId = session.identity()?.accountId
    val state = remember(session, accountId) { mutableStateOf(PlanLimitsCache.get(accountId)) }

    // Each new value from AppForeground.resumes restarts the effect below, which reloads at once
    // instead of waiting out the current delay.
    val resumeTick by AppForeground.resumes.collectAsState()

    LaunchedEffect(session, accountId, resumeTick) {
        // With no account id there is nothing to load, and the effect ends without polling.
        accountId ?: return@LaunchedEffect
        while (true) {
            val loaded = session.loadPlanLimits()
            // A result that arrives after the signed-in account changed is dropped, which keeps it
            // out of both the cache and the state. A null load also leaves them untouched.
            if (session.identity()?.accountId == accountId) {
                loaded?.let {
                    PlanLimitsCache.put(accountId, it)
                    // Writing only on change avoids recomposing readers when a poll returns equal
                    // limits.
                    if (it != state.value) state.value = it
                }
            }
            // Keep retrying quickly until limits exist.
            // Once loaded, update less frequently.
            delay(if (loaded != null) SIDEBAR_POLL_MS else SIDEBAR_RETRY_MS)
        }
    }

    return state.value
}

/**
 * Returns the device time of the latest tick, and reading the long state here makes callers
 * recompose on every tick. While enabled, the effect stamps the time at once and then once per
 * period. When disabled, the loop never starts and the last value stays frozen. Changing either
 * argument restarts the effect.
 */
@Composable
internal fun rememberTicker(enabled: Boolean, periodMs: Long): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(enabled, periodMs) {
        while (enabled) {
            now.longValue = System.currentTimeMillis()
            delay(periodMs)
        }
    }
    return now.longValue
}

/**
 * Estimates the current server time by adding the device time elapsed since the load to the
 * server's timestamp. Example: serverTime parsing to 1,000,000, with loadedAtMs 500 and nowMs
 * 15,500, gives 1,015,000. With no server time, the device clock is returned unchanged.
 */
internal fun serverNow(limits: PlanLimits, loadedAtMs: Long, nowMs: Long): Long {
    val serverEpoch = limits.serverTime?.let(::parseServerTime) ?: return nowMs
    return serverEpoch + (nowMs - loadedAtMs)
}

/**
 * Renders nothing unless limits are enforced and at least one window exists.
 */
@Composable
internal fun SidebarPlanLimitsCard(limits: PlanLimits, onClick: () -> Unit) {
    val windows = limits.windows
    if (!limits.enforced || windows.isEmpty()) return

    val cardShape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .padding(bottom = 8.dp)
            .fillMaxWidth()
            .clip(cardShape)
            .border(1.dp, branoza.borderSubtle, cardShape)
            .clickable(role = Role.Button, onClick = onClick)
            .background(branoza.hover, cardShape)
            .padding(horizontal = 10.dp, vertical = 10.dp)
            .testTag("plan-limits-card")
            .semantics {
                role = Role.Button
                // The spoken description lists every window's remaining percent, even though the
                // row below shows pills for at most two.
                contentDescription = windows.joinToString(
                    prefix = "Лимиты использования. ",
                    separator = ". ",
                    postfix = ". Открыть лимиты использования",
                ) { "${planWindowLabelRu(it.key)}: Осталось ${it.remainingPercent}%" }
            },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Лимиты использования",
                color = branoza.textSecondary,
                style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Icon(
                BranozaIcons.info,
                contentDescription = null,
                tint = branoza.textFaint,
                modifier = Modifier.size(13.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
            // Equal weights make two pills split the width evenly, and a single pill takes the
            // whole row.
            windows.take(2).forEach { window ->
                PlanWindowPill(window, Modifier.weight(1f))
            }
        }
    }
}

/**
 * The ring and the number show the remaining percent, while the tone comes from the used percent.
 */
@Composable
private fun PlanWindowPill(window: PlanWindow, modifier: Modifier = Modifier) {
    val tone = usageTone(window.usedPercent, branoza.textFaint)
    val pillShape = RoundedCornerShape(50)
    Row(
        modifier = modifier
            .height(28.dp)
            .clip(pillShape)
            .border(1.dp, branoza.borderSubtle, pillShape)
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        UsageRing(window.remainingPercent, tone)
        Text(
            "${planWindowLabelRu(window.key)}:",
            color = branoza.textPrimary,
            style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The weighted spacer pushes the percent to the pill's trailing edge.
        Spacer(Modifier.weight(1f))
        Text(
            "${window.remainingPercent}%",
            color = tone,
            style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            maxLines = 1,
        )
    }
}

/**
 * Draws a 15 dp ring: a full track in the subtle border colour, then an arc that starts at the top
 * and runs clockwise over the clamped share of percent. Changes animate over 700 ms.
 */
@Composable
private fun UsageRing(percent: Int, color: Color) {
    // The theme colour is read into a local during composition, and the draw block captures it.
    val palette = branoza
    val raw = (percent.coerceIn(0, 100)) / 100f
    val sweep by animateFloatAsState(raw, tween(700, easing = FastOutSlowInEasing), label = "ring-share")
    Canvas(modifier = Modifier.size(15.dp)) {
        val stroke = 2.dp.toPx()
        val inset = stroke / 2f
        // Shrinking the bounds by one stroke width and insetting by half a stroke keeps the whole
        // stroke inside the canvas.
        val arcSize = Size(size.width - stroke, size.height - stroke)
        val topLeft = Offset(inset, inset)
        val style = Stroke(width = stroke, cap = StrokeCap.Round)
        drawArc(
            color = palette.borderSubtle,
            startAngle = -90f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = style,
        )
        // At zero the coloured arc is skipped, so only the track shows.
        if (sweep > 0f) {
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = sweep * 360f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = style,
            )
        }
    }
}

/**
 * Hosts the sheet in a full-screen dialog. A scrim tap, a back press via onDismissRequest and the
 * close button all just flip the transition target to false. onDismiss then runs from the effect
 * once the exit animation settles, so callers must keep this dialog composed until it fires.
 */
@Composable
internal fun PlanLimitsDialog(
    limits: PlanLimits,
    loadedAtMs: Long,
    onDismiss: () -> Unit,
    onOpenStats: () -> Unit,
) {
    // Re-ticking every 15 seconds recomputes serverNowMs, so countdown lines advance while the
    // dialog is open.
    val nowMs = rememberTicker(enabled = true, periodMs = 15_000)
    val serverNowMs = serverNow(limits, loadedAtMs, nowMs)

    val scrimInteraction = remember { MutableInteractionSource() }
    // The sheet sits at the bottom of a full-screen scrim.
    val sheetState = remember { MutableTransitionState(false).apply { targetState = true } }
    // The transition state starts at false with target true, so the enter animation plays on first
    // show. Dismissing only reverses the target.
    val dismiss: () -> Unit = { sheetState.targetState = false }
    // Dismiss only after the close animation has finished.
    LaunchedEffect(sheetState.isIdle, sheetState.targetState) {
        // The target check stops the idle state that follows the enter animation from closing the
        // dialog.
        if (sheetState.isIdle && !sheetState.targetState) onDismiss()
    }
    // The scrim fades from 0.6 to fully transparent alongside the sheet's exit.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (sheetState.targetState) 0.6f else 0f,
        animationSpec = tween(220),
        label = "limits-scrim",
    )

    // Turning off the platform default width and system-window fitting lets the content span the
    // whole screen, status bar included.
    Dialog(
        onDismissRequest = { dismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Full-screen scrim; tapping it closes the sheet.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(interactionSource = scrimInteraction, indication = null, onClick = dismiss)
                .statusBarsPadding(),
        ) {
            // Capped to the canvas height.
            AnimatedVisibility(
                visibleState = sheetState,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                // maxHeight is the scrim's height after status-bar padding, and the sheet uses it
                // as its height cap.
                PlanLimitsSheet(
                    limits = limits,
                    serverNowMs = serverNowMs,
                    maxHeight = maxHeight,
                    onDismiss = dismiss,
                    onOpenStats = onOpenStats,
                )
            }
        }
    }
}

/**
 * Caps the sheet at 380 dp wide and maxHeight tall. Content beyond the height cap scrolls.
 */
@Composable
internal fun PlanLimitsSheet(
    limits: PlanLimits,
    serverNowMs: Long,
    maxHeight: Dp,
    onDismiss: () -> Unit,
    onOpenStats: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val sheetInteraction = remember { MutableInteractionSource() }
    val sheetShape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    // The padding sits inside the scroll, and the 20 dp bottom gap comes after the navigation-bar
    // inset, so the stats button ends above the navigation bar when scrolled to the end.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .widthIn(max = 380.dp)
            .heightIn(max = maxHeight)
            .clip(sheetShape)
            .background(branoza.surface.copy(alpha = 0.98f))
            .border(1.dp, branoza.border, sheetShape)
            // Swallow taps so they don't reach the scrim behind the sheet.
            .clickable(interactionSource = sheetInteraction, indication = null, onClick = {})
            .testTag("plan-limits-dialog")
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 20.dp)
            .navigationBarsPadding()
            .padding(bottom = 20.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text(
                "Лимиты использования",
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = "plan-limits-dialog-title" },
                color = branoza.textPrimary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
            )
            // The offset nudges the close target up and outward without changing its layout size.
            // It calls the same animated dismiss as the scrim.
            Box(
                modifier = Modifier
                    .offset(x = (-6).dp, y = (-4).dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onDismiss)
                    .semantics {
                        contentDescription = "Закрыть"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    BranozaIcons.close,
                    contentDescription = null,
                    tint = branoza.textMuted,
                    modifier = Modifier.size(15.dp),
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // Every window gets a 24 dp gap after it, the last one included, before the stats button.
        for (window in limits.windows) {
            PlanWindowDetails(window, serverNowMs)
            Spacer(Modifier.height(24.dp))
        }
        val buttonShape = RoundedCornerShape(12.dp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(buttonShape)
                .border(1.dp, branoza.borderSubtle, buttonShape)
                .background(branoza.textPrimary.copy(alpha = if (branoza.isDark) 0.05f else 0.04f))
                .clickable(role = Role.Button, onClick = onOpenStats)
                .semantics {
                    role = Role.Button
                    contentDescription = "Статистика расхода"
                }
                .testTag("plan-limits-stats"),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                BranozaIcons.barChart,
                contentDescription = null,
                tint = branoza.textPrimary,
                modifier = Modifier.size(15.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "Статистика расхода",
                color = branoza.textPrimary,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/**
 * The bar fill and the text show the remaining percent, while the tone follows the used percent.
 * The semantics report remaining percent on a 0..100 range with zero steps.
 */
@Composable
private fun PlanWindowDetails(window: PlanWindow, serverNowMs: Long) {
    val usedPercent = window.usedPercent
    val remainingPercent = window.remainingPercent
    val tone = usageTone(usedPercent, branoza.textFaint)
    val progress by animateFloatAsState(
        remainingPercent / 100f,
        tween(700, easing = FastOutSlowInEasing),
        label = "window-progress",
    )
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            planWindowLabelRu(window.key),
            color = branoza.textPrimary,
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium),
        )
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                planResetLine(window, serverNowMs),
                modifier = Modifier.weight(1f),
                color = branoza.textSecondary,
                style = TextStyle(fontSize = 12.sp, fontFeatureSettings = "tnum", lineHeight = 16.sp),
            )
            Text(
                "Осталось $remainingPercent%",
                color = tone,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            )
        }
        Spacer(Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(branoza.borderSubtle)
                .semantics {
                    contentDescription = "Осталось $remainingPercent%"
                    progressBarRangeInfo = ProgressBarRangeInfo(remainingPercent.toFloat(), 0f..100f, 0)
                },
        ) {
            Box(
                Modifier
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(tone),
            )
        }
    }
}

/**
 * Однострочная подсказка под композером; показывается, только когда
 * связывающее окно не в состоянии «ok». Пока подсказка активна, она
 * обновляется по минутному таймеру, чтобы время в формулировке не устаревало.
 */
@Composable
internal fun PlanLimitHint(limits: PlanLimits?, modifier: Modifier = Modifier) {
    // active is computed before the early returns, so rememberTicker is called on every
    // composition in the same order. The ticker runs only while a window matching the binding key
    // is not "ok".
    val active = limits?.bindingWindow?.let { binding ->
        limits.windows.any { it.key == binding && it.state != "ok" }
    } == true
    val nowMs = rememberTicker(enabled = active, periodMs = 60_000)
    val snapshot = limits ?: return
    // The hint formats times with the device zone and the ticker's device clock, not the server
    // clock.
    val zone = ZoneId.systemDefault()
    val line = planHintLine(snapshot, nowMs, zone) ?: return
    // Looks up the binding window again only to pick the text colour.
    val state = snapshot.bindingWindow?.let { key ->
        snapshot.windows.firstOrNull { it.key == key }?.state
    }
    // Exhausted — чуть заметнее, иначе приглушённый цвет.
    val color = if (state == "exhausted") branoza.textSecondary else branoza.textMuted
    Text(
        line,
        color = color,
        style = TextStyle(fontSize = 12.sp, lineHeight = 20.sp),
        modifier = modifier.padding(horizontal = 16.dp).padding(bottom = 4.dp)
            .testTag("plan-limit-hint"),
    )
}
