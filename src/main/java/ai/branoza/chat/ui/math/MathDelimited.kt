package ai.branoza.chat.ui.math

/** `\left…\right`: delimiters [left] and [right] around [body]. */
data class MathDelimited(
    val left: String, val right: String, val body: MathNode,
) : MathNode
