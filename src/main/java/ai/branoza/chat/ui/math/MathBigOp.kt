package ai.branoza.chat.ui.math

/** Big operators (`\sum`, `\int`, …). */
data class MathBigOp(val glyph: String, val limitsInDisplay: Boolean) : MathNode
