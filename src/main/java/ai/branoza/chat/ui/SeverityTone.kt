package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Bundles a severity label with its icon, soft and ring colors.
 */
data class SeverityTone(
    val label: String,
    val icon: Color,
    val soft: Color,
    val ring: Color,
)
