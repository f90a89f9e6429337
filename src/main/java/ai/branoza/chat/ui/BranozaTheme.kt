/*
 * Defines a dark and a light palette, makes the active one available through a composition local,
 * and maps it onto a Material 3 color scheme with a fixed typography. BranozaTheme picks a palette
 * from darkTheme and provides it to LocalBranozaPalette. It then wraps content in MaterialTheme
 * and a Surface. Content can read the custom palette fields through branoza and the standard
 * Material roles through MaterialTheme. Composables outside any BranozaTheme get the dark palette,
 * the local's default.
 */
package ai.branoza.chat.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Arguments are positional, so their order must match the BranozaPalette constructor. Every entry
 * after the first is a Color, so two swapped entries still compile but show the wrong colors. The
 * leading true sets isDark.
 */
val BranozaDarkPalette = BranozaPalette(
    true,
    Color(0xFF0F0F0F),
    Color(0xFF161616),
    Color(0xFF1A1A1A),
    Color(0xFF1C1C1C),
    Color(0xFF222222),
    Color(0xFF252525),
    Color(0xFF252525),
    Color(0xFF2D2D2D),
    Color(0xFF3A3528),
    Color(0xFFFFFFFF),
    Color(0xFFD0D0D0),
    Color(0xFF888888),
    Color(0xFF666666),
    Color(0xFF555555),
    Color(0xFF555555),
    Color(0xFF4A4A4A),
    Color(0xFF5A5A5A),
    Color(0xFF222222),
    Color(0xFF555555),
    Color(0xFFD97706),
    Color(0xFFF59E0B),
    Color(0xFFFCD34D),
    Color(0x26F59E0B),
    Color(0xFF2D2D2D),
    Color(0xFFFFFFFF),
    Color(0xFFE8E8E8),
    Color(0xFFFF5F5F),
    Color(0x24FF5F5F),
    Color(0xFF0D0D0D),
    Color(0xFF262626),
    Color(0xFF171717),
    Color(0x14FFFFFF),
    Color(0xFFF1C27D),
    Color(0xFFFCD34D),
    Color(0xFF3A3528),
    Color(0xFF2D2D2D),
    Color(0xFF1C1C1C),
)

/**
 * This list must follow the same order as BranozaDarkPalette. Here false sets isDark, which makes
 * colorScheme build a light scheme and makes hover use 4% alpha.
 */
val BranozaLightPalette = BranozaPalette(
    false,
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFFFFFFF),
    Color(0xFFF8F7F4),
    Color(0xFFE5E5E5),
    Color(0xFFF5F4F0),
    Color(0xFFEAE8E2),
    Color(0xFFD9D7D0),
    Color(0xFFC5C3B8),
    Color(0xFF1A1A1A),
    Color(0xFF2A2A2A),
    Color(0xFF7A7A7A),
    Color(0xFFA5A5A5),
    Color(0xFFC5C5C5),
    Color(0xFFA5A094),
    Color(0xFF6A6A6A),
    Color(0xFF5A5A5A),
    Color(0xFFE5E0D5),
    Color(0xFFC5BFAD),
    Color(0xFFD97706),
    Color(0xFFF59E0B),
    Color(0xFFB45309),
    Color(0x1FF59E0B),
    Color(0xFFE5E5E5),
    Color(0xFF1A1A1A),
    Color(0xFF1A1A1A),
    Color(0xFFB3261E),
    Color(0x14B3261E),
    Color(0xFFF8F7F4),
    Color(0xFFEAE8E2),
    Color(0xFFF1F0EC),
    Color(0x0F000000),
    Color(0xFF8A5A12),
    Color(0xFFB45309),
    Color(0xFFD9D7D0),
    Color(0xFFEAE8E2),
    Color(0xFFF8F7F4),
)

/**
 * A static local does not track individual reads, so providing a different palette recomposes
 * everything under the provider. With no provider above, the default lambda yields the dark
 * palette.
 */
val LocalBranozaPalette = staticCompositionLocalOf { BranozaDarkPalette }

/**
 * Computed on each access from textPrimary instead of being stored, so neither palette needs an
 * extra constructor entry. copy replaces textPrimary's alpha instead of scaling it, so the dark
 * palette gives white at 0.05 alpha.
 */
val BranozaPalette.hover: Color
    get() = textPrimary.copy(alpha = if (isDark) 0.05f else 0.04f)

/**
 * Can only be read during composition, and returns whatever the nearest LocalBranozaPalette
 * provider supplies, falling back to the dark palette.
 */
val branoza: BranozaPalette
    @Composable get() = LocalBranozaPalette.current

/**
 * The branch is chosen by the palette's isDark flag, not by which palette object was passed. Both
 * branches map the same palette fields to the same roles; only onPrimary, error, onError and scrim
 * differ as fixed values. Material roles not named here keep the library defaults for that mode.
 */
private fun colorScheme(palette: BranozaPalette): ColorScheme = if (palette.isDark) {
    darkColorScheme(
        primary = palette.amber,
        onPrimary = Color(0xFF1A1206),
        primaryContainer = palette.amberSoft,
        onPrimaryContainer = palette.amberText,
        background = palette.background,
        onBackground = palette.textPrimary,
        surface = palette.surface,
        onSurface = palette.bubbleAssistantText,
        surfaceVariant = palette.surface2,
        onSurfaceVariant = palette.textSecondary,
        outline = palette.border,
        outlineVariant = palette.borderSubtle,
        error = Color(0xFFFCA5A5),
        onError = Color(0xFF2A0A0A),
        scrim = Color(0xCC000000),
    )
} else {
    lightColorScheme(
        primary = palette.amber,
        onPrimary = Color.White,
        primaryContainer = palette.amberSoft,
        onPrimaryContainer = palette.amberText,
        background = palette.background,
        onBackground = palette.textPrimary,
        surface = palette.surface,
        onSurface = palette.bubbleAssistantText,
        surfaceVariant = palette.surface2,
        onSurfaceVariant = palette.textSecondary,
        outline = palette.border,
        outlineVariant = palette.borderSubtle,
        error = Color(0xFFB3261E),
        onError = Color.White,
        scrim = Color(0x80000000),
    )
}

/**
 * Only size, weight and line height are set, all on FontFamily.Default. Typography styles not
 * listed here keep Material 3 defaults.
 */
private val BranozaTypography = Typography(
    bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = FontFamily.Default, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Default, lineHeight = 22.sp),
    bodySmall = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Default, lineHeight = 19.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default, lineHeight = 18.sp),
    labelMedium = TextStyle(fontSize = 12.sp, fontFamily = FontFamily.Default, lineHeight = 16.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontFamily = FontFamily.Default, lineHeight = 14.sp),
    titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 26.sp),
    titleMedium = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default, lineHeight = 20.sp),
    headlineSmall = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 30.sp),
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default, lineHeight = 34.sp),
)

/**
 * darkTheme defaults to true, and nothing here reads the system setting, so callers that omit it
 * always get the dark palette.
 */
@Composable
fun BranozaTheme(
    darkTheme: Boolean = true,
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) BranozaDarkPalette else BranozaLightPalette
    // The palette is provided outside MaterialTheme, so content reading branoza sees the same
    // palette the color scheme was built from. colorScheme(palette) is not remembered and is
    // rebuilt whenever BranozaTheme recomposes.
    CompositionLocalProvider(LocalBranozaPalette provides palette) {
        MaterialTheme(
            colorScheme = colorScheme(palette),
            typography = BranozaTypography,
        ) {
            // Surface paints the background and sets the content color to textPrimary. Text
            // without an explicit color therefore uses textPrimary instead of the scheme's
            // onSurface, which is bubbleAssistantText.
            Surface(color = palette.background, contentColor = palette.textPrimary) {
                content()
            }
        }
    }
}
