package ai.branoza.chat.ui.math

/** A fraction; [forcedStyle] overrides the style, [extraGapEm] adds extra gap. */
data class MathFraction(
    val numerator: MathNode,
    val denominator: MathNode,
    val hasBar: Boolean = true,
    val forcedStyle: MathStyle? = null,
    val extraGapEm: Float = 0f,
) : MathNode
