/*
 * Compose building blocks for voice input: a recording toolbar with cancel and stop buttons around
 * a live bar waveform, a streaming dictation preview, an error card and a composer microphone
 * button. VoiceToolbar takes a level and a VoicePhase from its caller, derives one animated tint,
 * and hands both to Waveform. Waveform runs its own per-frame loop: it smooths the level against a
 * drifting baseline, shifts a history buffer every 50 ms, and redraws from plain float arrays read
 * during drawing. The stop button and the waveform each start an endless coroutine when first
 * composed, and skip it when Build.FINGERPRINT is "robolectric". VoicePreviewText animates how
 * many provisional characters are shown after the committed text and fades the newest ones in.
 */
package ai.branoza.chat.ui

import android.graphics.BlurMaskFilter
import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/** Цвет ещё не подтверждённого (распознаваемого) текста. */
private val PROVISIONAL = Color(0xFF7A756C)

/**
 * Тулбар записи высотой 44 dp: отмена · осциллограмма (заполняет остаток) · стоп.
 * При подключении волна приглушена, в остальных фазах — амбер; на финише стоп недоступен.
 */
@Composable
fun VoiceToolbar(
    level: Float,
    phase: VoicePhase?,
    onCancel: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = branoza
    val haptic = LocalHapticFeedback.current
    val connecting = phase == VoicePhase.CONNECTING
    val finishing = phase == VoicePhase.FINISHING
    // Muted while connecting and amber otherwise, including when phase is null; the 260 ms linear
    // fade keeps the waveform from snapping colour when the connection completes.
    val tint by animateColorAsState(
        targetValue = if (connecting) s.textMuted else s.amberText,
        animationSpec = tween(260, easing = LinearEasing),
        label = "voice-tint",
    )

    Row(
        modifier = modifier.fillMaxWidth().height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Отмена: крестик
        VoiceCircleButton(
            contentDescription = "Отменить голосовой ввод",
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onCancel()
            },
            content = {
                Icon(
                    BranozaIcons.close,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = s.textMuted,
                )
            },
        )

        // weight(1f) gives the waveform whatever width remains after the two 44 dp buttons and the
        // 2 dp gaps, so its bar step shrinks on narrow screens.
        Waveform(
            level = level,
            phase = phase,
            color = tint,
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
                .padding(horizontal = 8.dp)
                .semantics {
                    // A null phase and any phase other than CONNECTING or FINISHING fall through
                    // to the recording text.
                    contentDescription = when {
                        connecting -> "Подключение к распознаванию речи"
                        finishing -> "Завершаем распознавание"
                        else -> "Идёт запись"
                    }
                    // The polite live region lets a screen reader announce the new description
                    // when the phase changes it, without interrupting current speech.
                    liveRegion = LiveRegionMode.Polite
                },
        )

        // Стоп: дышащая оболочка, центр — квадрат
        VoiceStopButton(
            enabled = !finishing,
            onClick = {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onStop()
            },
        )
    }
}

/** Круглая ghost-кнопка 44 dp: тонированный подсвет по нажатию. */
@Composable
private fun VoiceCircleButton(
    contentDescription: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val s = branoza
    // Без ripple: подсвет нажатия рисуется вручную по состоянию interactionSource.
    val interaction = remember { MutableInteractionSource() }
    // pressed follows the same interaction source the clickable reports into, so the background
    // reacts only to this button's own presses.
    val pressed by interaction.collectIsPressedAsState()
    // Fades between surface2 and transparent in 120 ms, standing in for the ripple that indication
    // = null suppresses.
    val surface = animateColorAsState(
        if (pressed) s.surface2 else Color.Transparent,
        animationSpec = tween(120, easing = LinearEasing),
        label = "voice-circle-press",
    )
    // The clip comes before background and clickable, so both the fill and the touch area follow
    // the circle.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(surface.value)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // The label is set on the box because the icon content passes null, so a screen
                // reader reads one label for the whole button.
                this.contentDescription = contentDescription
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Кнопка «Стоп» (44 dp): дышащая прозрачная оболочка + центр-квадрат 15 dp. */
@Composable
private fun VoiceStopButton(enabled: Boolean, onClick: () -> Unit) {
    val s = branoza
    // breath runs from 0 to 1 and drives only the ring's alpha.
    val breath = remember { Animatable(0f) }
    // Keyed on Unit, the loop starts once when the button enters composition and is cancelled when
    // it leaves; changes to enabled don't restart it.
    LaunchedEffect(Unit) {
        // Под Robolectric бесконечную анимацию не запускаем
        if (Build.FINGERPRINT == "robolectric") return@LaunchedEffect
        // The first rise starts from 0. After that, each loop iteration is a full 1.5 s
        // fall-and-rise cycle.
        breath.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        while (true) {
            breath.animateTo(0f, tween(750, easing = FastOutSlowInEasing))
            breath.animateTo(1f, tween(750, easing = FastOutSlowInEasing))
        }
    }
    // α обводки дышит в диапазоне 0,18–0,48
    val alpha = breath.value * 0.3f + 0.18f
    // While enabled is false (FINISHING), the clickable ignores taps, but the ring keeps
    // breathing.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                contentDescription = "Завершить запись"
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val sw = 1.dp.toPx()
            // Оболочка: обводка по внутреннему краю, чтобы её не обрезало
            drawCircle(
                color = s.amberText.copy(alpha = alpha),
                radius = (size.minDimension - sw) / 2f,
                center = center,
                style = Stroke(sw),
            )
            // The soft amber disc has a 17 dp radius, inside the 22 dp half-size of the ring,
            // which leaves a visible gap before the outline.
            drawCircle(color = s.amberSoft, radius = 17.dp.toPx(), center = center)
        }
        // The square is a separate box drawn over the canvas and is always amber, whatever the
        // value of enabled.
        Box(
            Modifier
                .size(15.dp)
                .clip(RoundedCornerShape(2.5.dp))
                .background(s.amberText),
        )
    }
}

/** Буфер осциллограммы: N столбцов, новый столбец каждые ~50 мс со сдвигом. */
private const val WAVE_BARS = 56
private const val SAMPLE_NANOS = 50_000_000L // ~50 мс между столбцами

/**
 * Реактивная осциллограмма из столбцов: уровень громкости сглаживается и отсчитывается
 * от медленно плывущей базы, история сдвигается каждые ~50 мс, а между сдвигами столбцы
 * плавно интерполируются. В покое и при подключении поверх бежит слабая синусоида.
 */
@Composable
private fun Waveform(
    level: Float,
    phase: VoicePhase?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // bars holds one extra slot. Index 56 is the newest sample, and bar i is drawn between bars[i]
    // and bars[i+1], so the extra entry lets the last bar ease toward the newest value.
    val bars = remember { FloatArray(WAVE_BARS + 1) }
    // [0] сглаженный уровень, [1] время кадра для волны покоя, [2] прогресс до следующего
    // сдвига, [3] базовый уровень (EMA). Читаются в draw-фазе; tick перерисовывает кадр.
    val s = remember { FloatArray(4) }
    // lastPush is the frame time, in nanoseconds, from which history shifts are counted; 0 means
    // no frame has run yet.
    var lastPush by remember { mutableLongStateOf(0L) }
    // tick is the only Compose state the Canvas reads. The arrays it draws from are plain
    // FloatArrays, so incrementing tick each frame is what triggers a redraw.
    var tick by remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets the single long-running frame loop read the latest clamped level
    // and phase without restarting the effect on every recomposition.
    val currentLevel by rememberUpdatedState(level.coerceIn(0f, 1f))
    val currentPhase by rememberUpdatedState(phase)
    // Both paints are reused across frames; only their colour is changed per bar.
    val paint = remember { Paint().apply { style = PaintingStyle.Fill } }
    val blurRadius = with(LocalDensity.current) { 4.dp.toPx() }
    // Rebuilt only when the blur radius in pixels changes. Below API 28 no mask filter is set and
    // glow is false, so this paint is never drawn there.
    val blurPaint = remember(blurRadius) {
        Paint().apply {
            style = PaintingStyle.Fill
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                asFrameworkPaint().maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
            }
        }
    }
    // Размытая подсветка столбцов — только с API 28
    val glow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    // withFrameNanos suspends until the next frame and hands over its timestamp, so the loop runs
    // once per displayed frame while the waveform is composed.
    LaunchedEffect(Unit) {
        // Под Robolectric покадровый цикл не запускаем
        if (Build.FINGERPRINT == "robolectric") return@LaunchedEffect
        var lastFrame = 0L
        s[3] = 0.06f // база стартует с небольшого уровня, не с нуля
        while (true) {
            withFrameNanos { frameNanos ->
                val dt = if (lastFrame == 0L) 16f else ((frameNanos - lastFrame) / 1_000_000f).coerceIn(0f, 80f)
                lastFrame = frameNanos
                val target = currentLevel
                // База быстро (~0,4 с) опускается к тишине и медленно (~6 с) поднимается
                val tau = if (target < s[3]) 400f else 6000f
                // This is an exponential approach. With dt 16 and tau 6000 the base moves about
                // 0.27% of the gap per frame, so 0.06 heading toward 0.5 becomes about 0.0612.
                // With tau 400 it moves about 3.9% per frame.
                s[3] = (s[3] + (target - s[3]) * (1f - exp(-dt / tau))).coerceIn(0.02f, 0.30f)
                // The score maps level above base + 0.03 onto 0..1 over the span up to 0.45. With
                // base 0.06 and level 0.3 that is 0.21/0.39 ≈ 0.54, raised to 0.8 ≈ 0.61. Since
                // base is at most 0.30, the divisor stays at least 0.15. s[0] then follows the
                // score with a 30 ms constant when rising and 170 ms when falling, about 41%
                // versus 9% of the gap per 16 ms frame.
                val base = s[3]
                // Высота столбца — уровень над базой
                val frameScore = ((target - base - 0.03f) / (0.45f - base)).coerceIn(0f, 1f).pow(0.8f)
                // Быстрый подъём, медленный спад
                s[0] = s[0] + (frameScore - s[0]) * (1f - exp(-dt / if (frameScore > s[0]) 30f else 170f))
                // This value is in milliseconds.
                s[1] = frameNanos / 1_000_000f
                // После долгой паузы накопленные сдвиги не догоняем, отсчёт начинается заново
                if (lastPush == 0L || frameNanos - lastPush > 200_000_000L) lastPush = frameNanos
                // догоняем накопившиеся сдвиги (обычно 1, после паузы в рендере — несколько)
                while (frameNanos - lastPush >= SAMPLE_NANOS) {
                    // Shifting left by one drops bars[0] and frees the last slot for the current
                    // smoothed level. For example, a frame 120 ms after lastPush shifts twice and
                    // leaves lastPush 20 ms behind.
                    System.arraycopy(bars, 1, bars, 0, WAVE_BARS)
                    bars[WAVE_BARS] = s[0]
                    lastPush += SAMPLE_NANOS
                }
                // This is the fraction of the 50 ms interval elapsed since the last shift; 20 ms
                // gives 0.4. The draw phase uses it to slide each bar toward its right neighbour.
                s[2] = ((frameNanos - lastPush) / SAMPLE_NANOS.toFloat()).coerceIn(0f, 1f)
                // tick is incremented after all array writes, so the redraw it triggers reads a
                // complete frame's values.
                tick++
            }
        }
    }

    // Bars are drawn left to right with the oldest history on the left. Each bar's height is the
    // larger of its interpolated history value and a travelling idle sine, then tapered toward the
    // edges.
    Canvas(modifier) {
        tick // читаем, чтобы каждый кадр инвалидировал отрисовку
        val connecting = currentPhase == VoicePhase.CONNECTING
        // The bar step is width/56. The bar width is 52% of that, clamped to 1.25–3.5 dp and
        // centred in its slot.
        val step = size.width / WAVE_BARS
        val w = (0.52f * step).coerceIn(1.25.dp.toPx(), 3.5.dp.toPx())
        val cy = size.height / 2f
        // Heights run from 4 dp at amp 0 to 80% of the canvas height at amp 1.
        val minH = 4.dp.toPx()
        val maxH = size.height * 0.80f
        val wavePhase = s[1]
        val progress = s[2]
        val mid = (WAVE_BARS - 1) / 2f // 27,5 — к краям столбцы ниже
        var litMax = 0f
        for (i in 0 until WAVE_BARS) {
            val cur = bars[i]
            // Smoothstep eases the slide: progress 0.25 gives 0.156 and 0.5 gives 0.5. The idle
            // sine has a 420 ms period and a 0.10–0.19 range while connecting, and 1100 ms with
            // 0.035–0.065 otherwise; the per-bar phase offset makes it travel across the bars.
            val next = bars[i + 1]
            // smoothstep между соседними значениями истории
            val t = cur + (next - cur) * (progress * progress * (3f - progress * 2f))
            // бегущая волна покоя: быстрее и выше при подключении
            val rest = if (connecting) {
                (sin(wavePhase / 420f * 2f * PI.toFloat() - i * 0.3f) * 0.5f + 0.5f) * 0.09f + 0.10f
            } else {
                (sin(wavePhase / 1100f * 2f * PI.toFloat() - i * 0.22f) * 0.5f + 0.5f) * 0.03f + 0.035f
            }
            // The centre taper scales amp by 0.74 at the outermost bars and by about 0.995 at bars
            // 27 and 28.
            val amp = max(t, rest) * (0.74f + 0.26f * (1f - abs(i - mid) / mid))
            // litMax keeps the largest amp drawn this frame, for the highlight dot.
            if (amp > litMax) litMax = amp
            val h = minH + (maxH - minH) * amp
            // крайние 5 столбцов с каждой стороны затухают
            val edge = min(i / 5f, (WAVE_BARS - 1 - i) / 5f).coerceIn(0f, 1f) * 0.7f + 0.3f
            // Opacity is half fixed and half from 1.6 × amp capped at 1, then multiplied by the
            // edge fade. For example, amp 0.3 gives 0.74 before fading. Edge is 0.3 at the
            // outermost bars and 1.0 from index 5 inward.
            val intensity = ((1.6f * amp).coerceIn(0f, 1f) * 0.5f + 0.5f) * edge
            val x = i * step + (step - w) / 2f
            val top = cy - h / 2f
            val r = CornerRadius(w / 2f)
            // размытая подсветка только у заметно активных столбцов
            if (glow && amp > 0.12f) {
                // Glow alpha grows from 0.04 at amp 0.12 to 0.22 at amp 1, also faded at the
                // edges. Its rectangle is twice the bar width, centred on the bar, and extends
                // half a width above and below.
                blurPaint.color = color.copy(alpha = ((amp - 0.12f) * 0.18f / 0.88f + 0.04f) * edge)
                drawContext.canvas.drawRoundRect(
                    x - w * 0.5f, top - w * 0.5f, x + w * 1.5f, top + h + w * 0.5f,
                    w, w, blurPaint,
                )
            }
            val fill = color.copy(alpha = intensity)
            paint.color = fill
            // The corner radius is w/2, so each bar is fully rounded at both ends.
            drawContext.canvas.drawRoundRect(
                x, top, x + w, top + h, r.x, r.y, paint,
            )
        }
        // На громких всплесках у правого края вспыхивает точка-блик
        if (!connecting && litMax > 0.25f) {
            // The dot sits at the centre of the last bar's slot. litMax 0.4 gives alpha 0.25, and
            // anything above about 0.46 caps at 0.35. The radius grows from 2.5 dp by 1.5 dp per
            // unit of litMax, and Plus blending brightens what lies beneath.
            val sink = Offset(size.width - step * 0.5f, cy)
            drawCircle(
                color = color.copy(alpha = ((litMax - 0.25f) / 0.6f).coerceIn(0f, 0.35f)),
                radius = 2.5.dp.toPx() + 1.5.dp.toPx() * litMax,
                center = sink,
                blendMode = BlendMode.Plus,
            )
        }
    }
}

/**
 * Живой текст диктовки: подтверждённая часть — основным цветом, распознаваемая — цветом
 * PROVISIONAL, её символы проявляются по мере роста анимированной длины.
 */
@Composable
fun VoicePreviewText(
    committed: String,
    preview: String,
    modifier: Modifier = Modifier,
) {
    val s = branoza
    // Анимируется длина: новый текст продолжает текущее нарастание, а не перезапускает его.
    var shown by remember { mutableIntStateOf(0) }
    // shown still holds the preview length from the previous composition, so grew compares the new
    // length with the old one before shown is overwritten; equal lengths count as growth.
    val grew = preview.length >= shown
    shown = preview.length
    // revealed animates toward the character count. When the text shrinks, the 0 ms tween jumps
    // straight to the new length.
    val revealed by animateFloatAsState(
        targetValue = preview.length.toFloat(),
        // при сокращении текста — без анимации
        animationSpec = tween(if (grew) 240 else 0, easing = FastOutSlowInEasing),
        label = "voice-preview-reveal",
    )
    // A space is inserted only when there is committed text that doesn't already end in one; empty
    // committed text adds nothing before the preview.
    val separator = if (committed.isNotEmpty() && !committed.endsWith(' ')) " " else ""
    val annotated = buildAnnotatedString {
        append(committed)
        append(separator)
        // Coercing to preview.length keeps preview[i] in range even if revealed is still above the
        // current length.
        val lit = revealed.toInt().coerceIn(0, preview.length)
        for (i in 0 until lit) {
            // Each character's opacity is its distance behind revealed divided by six. At revealed
            // 12, characters 0–6 are opaque and character 9 is at 0.5.
            val alpha = ((revealed - i) / TYPE_FADE_CHARS).coerceIn(0f, 1f)
            val start = this.length
            append(preview[i])
            // Only preview characters get a span; committed text and the separator keep
            // textPrimary from textStyle.
            addStyle(SpanStyle(color = PROVISIONAL.copy(alpha = alpha)), start, this.length)
        }
    }
    val textStyle = TextStyle(color = s.textPrimary, fontSize = 16.sp, lineHeight = 24.sp)
    // Shows up to seven lines, cut off without an ellipsis when the text is longer.
    Text(
        annotated,
        modifier = modifier,
        overflow = TextOverflow.Clip,
        maxLines = 7,
        style = textStyle,
    )
}

private const val TYPE_FADE_CHARS = 6.0f // сколько символов занимает нарастание прозрачности

/** Ошибка голосового ввода: значок и текст до трёх строк в карточке с красной обводкой. */
@Composable
fun VoiceErrorBubble(text: String, modifier: Modifier = Modifier) {
    val s = branoza
    val density = LocalDensity.current
    var bubbleHeight by remember { mutableIntStateOf(0) }
    // Modifier order matters here: the shadow comes before the clip so it falls outside the
    // rounded card, the border is drawn over the background, and the padding applies inside the
    // border.
    Row(
        modifier = modifier
            .onSizeChanged { bubbleHeight = it.height }
            .graphicsLayer { translationY = 0f }
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(12.dp),
                ambientColor = Color.Black.copy(alpha = 0.22f),
            )
            .clip(RoundedCornerShape(12.dp))
            .background(s.surface)
            .border(1.dp, s.danger.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 7.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon carries no description; the polite live region on the row lets the message text
        // be announced when it appears or changes.
        Icon(
            BranozaIcons.circleAlert,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = s.danger,
        )
        // Text longer than three lines is cut at three.
        Text(
            text = text,
            style = TextStyle(color = s.textSecondary, fontSize = 12.sp, lineHeight = 16.sp),
            maxLines = 3,
        )
    }
}

/** Кнопка микрофона 36 dp для композера. */
@Composable
fun VoiceMicButton(
    recording: Boolean,
    enabled: Boolean,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    val s = branoza
    // Amber while recording or highlighted and muted otherwise; only highlighted also fills the
    // background with amberSoft.
    val tint = animateColorAsState(
        targetValue = if (recording || highlighted) s.amberText else s.textMuted,
        animationSpec = tween(180, easing = LinearEasing),
        label = "mic-tint",
    )
    val surface = animateColorAsState(
        targetValue = if (highlighted) s.amberSoft else Color.Transparent,
        animationSpec = tween(180, easing = LinearEasing),
        label = "mic-background",
    )
    // When enabled is false the clickable ignores taps, but the tint and background still follow
    // recording and highlighted.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(surface.value)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics {
                // The label switches between starting and stopping according to recording.
                contentDescription = if (recording) "Остановить запись" else "Голосовой ввод"
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            BranozaIcons.microphone,
            contentDescription = null,
            modifier = Modifier.size(19.dp),
            tint = tint.value,
        )
    }
}
