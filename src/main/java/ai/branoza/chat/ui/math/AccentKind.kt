package ai.branoza.chat.ui.math

/**
 * How an accent is applied to its body: a glyph mark, a stretched wide glyph,
 * or a line over / under the body.
 */
enum class AccentKind { GLYPH, WIDE_GLYPH, OVERLINE, UNDERLINE }
