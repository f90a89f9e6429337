/*
 * Enumerates eleven kinds; declaration order fixes each constant's ordinal.
 */
package ai.branoza.chat.ui.math

enum class MatrixKind {
    MATRIX,
    PMATRIX,
    BMATRIX,
    BMATRIX_CURLY,
    VMATRIX,
    VMATRIX_DOUBLE,
    CASES,
    ALIGNED,
    GATHERED,
    ARRAY,
    SPLIT
}
