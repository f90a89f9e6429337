/*
 * A leaf node that carries a single float width, widthEm.
 */
package ai.branoza.chat.ui.math

internal data class MathSpace(val widthEm: Float) : MathNode
