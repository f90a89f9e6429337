/*
 * Bundles every color the chat UI needs into one immutable value, grouped by role: surfaces, text
 * tones, send-button states, amber accent, chat bubbles, danger status and markdown layers, plus
 * an isDark flag. As a data class it supports equality and copy, so a variant can change only a
 * few colors.
 */
package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * No field has a default, so every construction must pass all colors, and adding a field breaks
 * each call site until it supplies one.
 */
data class BranozaPalette(
    val isDark: Boolean,

    // Surfaces
    val background: Color,
    val surface: Color,
    val elevated: Color,
    val surface2: Color,
    val muted: Color,
    val chip: Color,
    val borderSubtle: Color,
    val border: Color,
    val borderStrong: Color,

    // Text
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val textFaint: Color,
    val textDim: Color,
    val placeholder: Color,

    // Primary action (send button)
    val sendBg: Color,
    val sendBgHover: Color,
    val sendBgDisabled: Color,
    val sendTextDisabled: Color,

    // Accent
    val amber: Color,
    val amberHover: Color,
    val amberText: Color,
    val amberSoft: Color,

    // Chat bubbles
    val bubbleUser: Color,
    val bubbleUserText: Color,
    val bubbleAssistantText: Color,

    // Status
    val danger: Color,
    val dangerSoft: Color,

    // Markdown layers
    val codeBg: Color,
    val codeBorder: Color,
    val codeHeaderBg: Color,
    val inlineCodeBg: Color,
    val inlineCodeText: Color,
    val link: Color,
    val quoteBorder: Color,
    val tableBorder: Color,
    val tableHeaderBg: Color,
)
