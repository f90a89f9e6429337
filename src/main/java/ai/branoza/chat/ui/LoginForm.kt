/*
 * Renders a two-step sign-in screen in Compose: an email and password step, then a digit-code step
 * when `challenge` is true. `LoginForm` keeps only password visibility and its entrance animation
 * as its own state. Field values, `busy` and `error` come from the caller, and every edit or
 * submit goes back through the callbacks. A palette is chosen from the Material background
 * luminance and handed to private building blocks: brand header, card, fields, canvas-drawn icons,
 * error line and primary button. The keyboard Done action and the button use the same enablement
 * checks, so neither submits while busy or with empty input.
 */
package ai.branoza.chat.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller owns every input value and must feed changed values back through the `on*Change`
 * callbacks, because the fields show only what is passed in. `challenge` switches the card between
 * the credentials step and the code step. When `error` is non-null, it marks every visible field
 * and shows the message below them.
 */
@Composable
fun LoginForm(
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    challenge: Boolean,
    busy: Boolean,
    error: String?,
    onSubmitCredentials: () -> Unit,
    onSubmitCode: () -> Unit,
    onBack: () -> Unit,
) {
    // The palette is resolved once here and passed down. `LoginField` resolves it again from the
    // same theme, so both get the same result.
    val palette = loginPalette()
    val scrollState = rememberScrollState()
    // Reveal state is remembered here, not held by the caller. It survives a switch to the code
    // step and is lost only when `LoginForm` leaves composition.
    var passwordVisible by remember { mutableStateOf(false) }
    // Email needs at least one non-whitespace character, while the password only needs any
    // character. So "   " passes as a password but not as an email. Both checks also require
    // `busy` to be false.
    val canSubmitCredentials = !busy && email.isNotBlank() && password.isNotEmpty()
    // Because input is filtered to digits, a non-blank code means at least one digit. Any length
    // from one to six digits enables submission.
    val canSubmitCode = !busy && code.isNotBlank()
    
    // Progress runs once from 0 to 1 over 220 ms. Keyed on `Unit`, the effect starts when
    // `LoginForm` enters composition and does not restart on recomposition.
    val entrance = remember { Animatable(0f) }
    LaunchedEffect(Unit) { entrance.animateTo(1f, tween(220, easing = FastOutSlowInEasing)) }

    // `background` comes before `verticalScroll`, so it fills the viewport and does not scroll
    // with the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .verticalScroll(scrollState),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 420.dp)
                .graphicsLayer {
                    // The animation value is read inside the layer block, so each frame updates
                    // the layer without recomposing the `Column`. At progress 0 the content is
                    // transparent and 8dp lower. At 0.5 it is half opaque and 4dp lower. At 1 it
                    // sits in place.
                    alpha = entrance.value
                    translationY = ((1f - entrance.value) * 8.dp.toPx())
                }
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header subtitle switches with `challenge`, so both steps share one header.
            BrandBlock(challenge = challenge, palette = palette)

            Spacer(Modifier.height(24.dp))

            LoginCard(palette = palette) {
                if (!challenge) {
                    // Email uses `ImeAction.Next`, so its keyboard action moves focus down to the
                    // password field through `LoginField`'s `onNext` handler.
                    LoginField(
                        value = email,
                        onValueChange = onEmailChange,
                        placeholder = "Email",
                        contentDescription = "Email",
                        glyph = LoginGlyph.Envelope,
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        isError = error != null,
                        onDone = { if (canSubmitCredentials) onSubmitCredentials() },
                    )
                    Spacer(Modifier.height(12.dp))
                    // The Done action here submits only when `canSubmitCredentials` holds.
                    // `PasswordToggle` flips `passwordVisible`, which swaps `transformation`
                    // between masked and plain text on the next recomposition.
                    LoginField(
                        value = password,
                        onValueChange = onPasswordChange,
                        placeholder = "Пароль",
                        contentDescription = "Пароль",
                        glyph = LoginGlyph.Lock,
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                        isError = error != null,
                        onDone = { if (canSubmitCredentials) onSubmitCredentials() },
                        transformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        trailing = { PasswordToggle(revealed = passwordVisible, palette = palette) { passwordVisible = !passwordVisible } },
                    )
                } else {
                    // The back arrow is disabled while busy, so the user cannot leave the code
                    // step while it is being checked.
                    BackArrowRow(palette = palette, enabled = !busy, onBack = onBack)
                    Spacer(Modifier.height(4.dp))
                    // Input is cleaned before it reaches the caller: non-digits are dropped and
                    // the rest is cut to six characters. For example, pasting "12 34-567" sends
                    // "123456".
                    LoginField(
                        value = code,
                        onValueChange = { raw -> onCodeChange(raw.filter { it.isDigit() }.take(6)) },
                        placeholder = "Код 2FA",
                        contentDescription = "Код 2FA",
                        glyph = LoginGlyph.Keypad,
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                        isError = error != null,
                        onDone = { if (canSubmitCode) onSubmitCode() },
                        textAlign = TextAlign.Center,
                        letterSpacing = 8.sp,
                    )
                }

                // Error message
                Column(modifier = Modifier.fillMaxWidth().animateContentSize()) {
                    // The wrapping `Column` stays composed even when there is no error. This lets
                    // `animateContentSize` animate its height as the message appears or
                    // disappears; with the `if` outside, the layout would jump.
                    if (error != null) {
                        ErrorMessage(message = error, palette = palette)
                    }
                }

                Spacer(Modifier.height(16.dp))

                // One button serves both steps: its label, enablement and callback all switch on
                // `challenge`.
                PrimaryAction(
                    label = if (challenge) "Подтвердить" else "Войти",
                    enabled = if (challenge) canSubmitCode else canSubmitCredentials,
                    busy = busy,
                    palette = palette,
                    onClick = if (challenge) onSubmitCode else onSubmitCredentials,
                )

                // A second, text-styled back control appears only on the code step. Like the
                // arrow, it is disabled while busy.
                if (challenge) {
                    Spacer(Modifier.height(4.dp))
                    TextButton(
                        onClick = onBack,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !busy,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = palette.muted,
                            disabledContentColor = palette.muted.copy(alpha = 0.5f)
                        )
                    ) {
                        Text("Назад", fontSize = 14.sp)
                    }
                }
            }
        }
    }
}

// --- Palette & Design System Components ---

private val DarkLoginPalette = LoginPalette(
    Color(0xFF0F0F0F),
    Color(0xFF161616),
    Color(0xFF1C1C1C),
    Color(0xFF2D2D2D),
    Color(0xFF404040),
    Color(0xFFFFFFFF),
    Color(0xFF888888),
    Color(0xFF555555),
    Color(0xFFD97706),
    Color(0xFFFCD34D),
    Color(0xFF1A1206),
    Color(0xFF222222),
    Color(0xFF555555),
    Color(0xFFFCA5A5),
    Color(0xFF1C1C1C),
)

/**
 * As in the dark palette, the fifteen colors are positional, so their order must match
 * `LoginPalette`'s constructor. Reordering one list silently changes which role each color fills.
 */
private val LightLoginPalette = LoginPalette(
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFF8F7F4),
    Color(0xFFD9D7D0),
    Color(0xFFB4B0A6),
    Color(0xFF1A1A1A),
    Color(0xFF6E6A62),
    Color(0xFFA8A49B),
    Color(0xFFD97706),
    Color(0xFFB45309),
    Color(0xFF1A1206),
    Color(0xFFF0EEE9),
    Color(0xFFA8A49B),
    Color(0xFFB3261E),
    Color(0xFFF8F7F4),
)

/**
 * The dark palette is chosen when the theme background's relative luminance is below 0.5. For
 * example, a black background (0.0) gives `DarkLoginPalette` and white (1.0) gives
 * `LightLoginPalette`. It reads `MaterialTheme`, so it can only be called during composition.
 */
@Composable
private fun loginPalette(): LoginPalette {
    return if (MaterialTheme.colorScheme.background.luminance() < 0.5f) DarkLoginPalette else LightLoginPalette
}

/**
 * Stacks a 48dp rounded mark, the product name and a subtitle vertically. The subtitle is the only
 * part that changes, following `challenge`.
 */
@Composable
private fun BrandBlock(challenge: Boolean, palette: LoginPalette) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(palette.markSurface, RoundedCornerShape(14.dp))
                .border(1.dp, palette.border, RoundedCornerShape(14.dp))
                .semantics { contentDescription = "Логотип Branoza" },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "S",
                color = palette.amber,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = "Branoza",
            color = palette.textPrimary,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (-0.4).sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (challenge) "Подтверждение входа" else "Войдите, чтобы продолжить",
            color = palette.muted,
            fontSize = 14.sp,
        )
    }
}

/**
 * Modifier order matters here. The shadow uses `clip = false`, so the content is not clipped.
 * Background and border follow the same 24dp shape. Padding comes last so the content is inset
 * inside the border instead of shrinking the background.
 */
@Composable
private fun LoginCard(
    palette: LoginPalette,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 8.dp, shape = RoundedCornerShape(24.dp), clip = false, ambientColor = Color.Black.copy(0.18f), spotColor = Color.Black.copy(0.22f))
            .background(palette.card, RoundedCornerShape(24.dp))
            .border(1.dp, palette.border, RoundedCornerShape(24.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Wraps `BasicTextField` in a decoration box that draws the rounded input, a leading glyph, the
 * placeholder and an optional trailing slot. The text itself is drawn by `innerTextField`. Focus
 * is tracked locally through `onFocusChanged` and drives both border and icon color.
 */
@Composable
private fun LoginField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    contentDescription: String,
    glyph: LoginGlyph,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    isError: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    transformation: VisualTransformation = VisualTransformation.None,
    textAlign: TextAlign = TextAlign.Start,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    trailing: (@Composable () -> Unit)? = null,
) {
    val palette = loginPalette()
    val focusManager = LocalFocusManager.current
    var isFocused by remember { mutableStateOf(false) }
    
    // Error takes priority over focus: a field in error stays amber even while focused, and only a
    // clean field shows `borderFocus`. Color changes fade over 120 ms.
    val borderColor by animateColorAsState(
        targetValue = when {
            isError -> palette.amber
            isFocused -> palette.borderFocus
            else -> palette.border
        },
        animationSpec = tween(durationMillis = 120),
        label = "loginFieldBorder"
    )

    // The height is fixed at 52dp and `singleLine` is set, so long input scrolls sideways inside
    // the field. The Done action clears focus before calling `onDone`; the Next action moves focus
    // down to the following field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .semantics { this.contentDescription = contentDescription },
        textStyle = TextStyle(
            color = palette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
            letterSpacing = letterSpacing,
            textAlign = textAlign,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(
            onDone = { focusManager.clearFocus(); onDone() },
            onNext = { focusManager.moveFocus(FocusDirection.Down) },
        ),
        singleLine = true,
        visualTransformation = transformation,
        cursorBrush = SolidColor(palette.amber),
    ) { innerTextField ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.input, RoundedCornerShape(14.dp))
                .border(1.dp, borderColor, RoundedCornerShape(14.dp))
                .padding(start = 14.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Leading Icon
            LoginGlyphIcon(
                glyph = glyph,
                color = if (isFocused || isError) palette.amber else palette.muted,
            )
            Spacer(Modifier.width(10.dp))
            // Input Area
            Box(modifier = Modifier.weight(1f), contentAlignment = if (textAlign == TextAlign.Center) Alignment.Center else Alignment.CenterStart) {
                // The placeholder is drawn beneath `innerTextField` in the same `Box`, only while
                // the value is empty, and it shares the `Box` alignment. For the centered code
                // field, both sit in the middle.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = palette.placeholder,
                        fontSize = 15.sp,
                    )
                }
                // The decoration box must invoke `innerTextField` exactly once; it renders the
                // editable text and cursor.
                innerTextField()
            }
            // Trailing Accessory
            trailing?.invoke()
        }
    }
}

/**
 * Draws each glyph by hand on an 18dp canvas. Every coordinate is a fraction of width `w` and
 * height `h`, so shapes scale with the canvas. The stroke width is 1.4dp converted to pixels.
 */
@Composable
private fun LoginGlyphIcon(glyph: LoginGlyph, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(18.dp)) {
        val w = size.width
        val h = size.height
        val stroke = 1.4.dp.toPx()
        when (glyph) {
            // The envelope body spans 6% to 94% of the width and 20% to 80% of the height, about
            // 15.8 by 10.8dp on 18dp. The flap is a V from points inset 8% from the top corners
            // down to the center at 55% of the height.
            LoginGlyph.Envelope -> {
                val left = w * 0.06f
                val top = h * 0.2f
                val right = w * 0.94f
                val bottom = h * 0.8f
                drawRoundRect(color, topLeft = Offset(left, top), size = Size(right - left, bottom - top), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()), style = Stroke(width = stroke))
                val flapPath = Path().apply {
                    moveTo(left + w * 0.08f, top + h * 0.08f)
                    lineTo(w * 0.5f, h * 0.55f)
                    lineTo(right - w * 0.08f, top + h * 0.08f)
                }
                drawPath(flapPath, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            // The lock body starts at 44% of the height and is 64% wide from 18%, leaving 18% on
            // each side so it is centered. The shackle is the upper half (start 180°, sweep 180°)
            // of an ellipse spanning 30% to 70% of the width. The ellipse's box starts at 16% of
            // the height and is as tall as `top`.
            LoginGlyph.Lock -> {
                val left = w * 0.18f
                val top = h * 0.44f
                val rectW = w * 0.64f
                val rectH = h * 0.42f
                drawRoundRect(color, topLeft = Offset(left, top), size = Size(rectW, rectH), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()), style = Stroke(width = stroke))
                drawArc(
                    color = color,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(w * 0.3f, h * 0.16f),
                    size = Size(w * 0.4f, top),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
            }
            // The keypad is two vertical and two horizontal lines near the thirds of the canvas,
            // forming a hash-like grid.
            LoginGlyph.Keypad -> {
                drawLine(color, Offset(w * 0.34f, h * 0.14f), Offset(w * 0.34f, h * 0.86f), stroke, StrokeCap.Round)
                drawLine(color, Offset(w * 0.66f, h * 0.14f), Offset(w * 0.66f, h * 0.86f), stroke, StrokeCap.Round)
                drawLine(color, Offset(w * 0.12f, h * 0.36f), Offset(w * 0.88f, h * 0.36f), stroke, StrokeCap.Round)
                drawLine(color, Offset(w * 0.12f, h * 0.64f), Offset(w * 0.88f, h * 0.64f), stroke, StrokeCap.Round)
            }
        }
    }
}

/**
 * The content description names the action a tap will take, which depends on `revealed`. The eye
 * outline is two quadratic curves from 5% to 95% of the width. Their control points sit 62% of the
 * height above and below the middle, closed into a lens shape.
 */
@Composable
private fun PasswordToggle(revealed: Boolean, palette: LoginPalette, onToggle: () -> Unit) {
    IconButton(
        onClick = onToggle,
        modifier = Modifier.semantics {
            contentDescription = if (revealed) "Скрыть пароль" else "Показать пароль"
        },
    ) {
        Canvas(Modifier.size(20.dp)) {
            val w = size.width
            val h = size.height
            val midY = h / 2
            val stroke = 1.5.dp.toPx()
            val eyePath = Path().apply {
                moveTo(w * 0.05f, midY)
                quadraticBezierTo(w * 0.5f, midY - h * 0.62f, w * 0.95f, midY)
                quadraticBezierTo(w * 0.5f, midY + h * 0.62f, w * 0.05f, midY)
                close()
            }
            drawPath(eyePath, palette.muted, style = Stroke(width = stroke, join = StrokeJoin.Round))
            // When revealed, a filled pupil of radius 15% of the width is drawn (3dp on the 20dp
            // canvas). When hidden, a diagonal slash runs from lower left to upper right instead.
            if (revealed) {
                drawCircle(palette.muted, radius = w * 0.15f, center = Offset(w / 2, midY))
            } else {
                drawLine(palette.muted, Offset(w * 0.16f, h * 0.84f), Offset(w * 0.84f, h * 0.16f), stroke, StrokeCap.Round)
            }
        }
    }
}

/**
 * The arrow is a horizontal shaft from 10% to 92% of the width plus a chevron whose tip meets the
 * shaft's left end at mid-height. `IconButton` handles the disabled state; the drawn color stays
 * `palette.muted` either way.
 */
@Composable
private fun BackArrowRow(palette: LoginPalette, enabled: Boolean, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = onBack,
            enabled = enabled,
            modifier = Modifier.semantics { contentDescription = "Назад" },
        ) {
            Canvas(Modifier.size(18.dp)) {
                val w = size.width
                val h = size.height
                val stroke = 1.6.dp.toPx()
                drawLine(palette.muted, Offset(w * 0.1f, h * 0.5f), Offset(w * 0.92f, h * 0.5f), stroke, StrokeCap.Round)
                val arrowPath = Path().apply {
                    moveTo(w * 0.38f, h * 0.16f)
                    lineTo(w * 0.1f, h * 0.5f)
                    lineTo(w * 0.38f, h * 0.84f)
                }
                drawPath(arrowPath, palette.muted, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}

/**
 * A 6dp dot, pushed down 6dp, lines up with the first text line (18sp line height).
 * `Alignment.Top` keeps the dot on that first line when the message wraps.
 */
@Composable
private fun ErrorMessage(message: String, palette: LoginPalette) {
    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.padding(top = 6.dp).size(6.dp).background(palette.error, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text(
            text = message,
            color = palette.error,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }
}

/**
 * The button is enabled only when the caller's flag is true and `busy` is false. While busy, a
 * state description is added for accessibility. Elevation is zero in every state, so the button
 * stays flat. Vertical content padding is zero, so the content fits the fixed 52dp height.
 */
@Composable
private fun PrimaryAction(
    label: String,
    enabled: Boolean,
    busy: Boolean,
    palette: LoginPalette,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .semantics { if (busy) stateDescription = "Вход выполняется" },
        enabled = enabled && !busy,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.amber,
            contentColor = palette.onAmber,
            disabledContainerColor = palette.disabledSurface,
            disabledContentColor = palette.disabledLabel,
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            hoveredElevation = 0.dp,
            disabledElevation = 0.dp,
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp),
    ) {
        // While busy, an 18dp spinner replaces the label, so the button keeps its size and shows
        // progress.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(18.dp)
                    .semantics { contentDescription = "Выполняется вход" },
                strokeWidth = 2.dp,
                color = palette.amber,
            )
        } else {
            Text(
                text = label,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.1.sp,
            )
        }
    }
}
