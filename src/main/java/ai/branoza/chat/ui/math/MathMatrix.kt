/*
 * Matrix syntax node: rows of cell nodes, with optional column-alignment characters and hlines
 * flags.
 */
package ai.branoza.chat.ui.math

internal data class MathMatrix(
    val kind: MatrixKind,
    val rows: List<List<MathNode>>,
    val columnAlign: List<Char> = emptyList(),
    val hlines: List<Boolean> = emptyList(),
) : MathNode
