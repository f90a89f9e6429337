package ai.branoza.chat.ui.math

/**
 * An accent or over/underline applied to [body]; [glyph] is the mark, if any.
 */
data class MathAccent(val kind: AccentKind, val glyph: String?, val body: MathNode) : MathNode
