package ai.branoza.chat.ui.math

/**
 * A sub-expression rendered with an overridden [face] (e.g. `\mathit{…}`).
 */
data class MathStyled(val face: MathFontFace, val body: MathNode) : MathNode
