package ai.branoza.chat.ui

/**
 * Per-side shell geometry: top edge, corner angle and corner inset for the
 * left and right sides.
 */
internal class ShellGeom(
    val topL: Float, val topR: Float,
    val phiL: Float, val phiR: Float,
    val insetL: Float, val insetR: Float,
)
