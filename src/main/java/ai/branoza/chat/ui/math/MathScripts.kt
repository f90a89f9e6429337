/*
 * A base node with an optional superscript and an optional subscript, either of which may be null.
 */
package ai.branoza.chat.ui.math

internal data class MathScripts(
    val base: MathNode,
    val superscript: MathNode?,
    val subscript: MathNode?,
) : MathNode
