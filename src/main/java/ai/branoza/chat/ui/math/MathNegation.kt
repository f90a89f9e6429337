/*
 * Syntax node that wraps exactly one base node to mark it as negated.
 */
package ai.branoza.chat.ui.math

internal data class MathNegation(val base: MathNode) : MathNode
