/*
 * A node that holds an ordered list of child MathNode instances.
 */
package ai.branoza.chat.ui.math

internal data class MathRow(val children: List<MathNode>) : MathNode
