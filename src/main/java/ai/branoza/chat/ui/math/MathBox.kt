package ai.branoza.chat.ui.math

/**
 * The composed result: a positioned item list plus box metrics.
 * [kind] is the box's outer atom class.
 */
class MathBox(
    val width: Float,
    val height: Float,
    val depth: Float,
    val items: List<MathItem>,
    val italicCorrection: Float = 0f,
    val kind: AtomKind = AtomKind.ORD,
)
