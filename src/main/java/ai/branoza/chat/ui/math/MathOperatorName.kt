package ai.branoza.chat.ui.math

/** A named operator and whether it takes limits in display mode. */
internal data class MathOperatorName(val text: String, val limitsInDisplay: Boolean) : MathNode
