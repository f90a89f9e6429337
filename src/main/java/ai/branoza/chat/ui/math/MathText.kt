/*
 * Holds a run of plain text in a math tree, drawn in a font face that defaults to MAIN_REGULAR.
 */
package ai.branoza.chat.ui.math

import androidx.compose.runtime.Immutable

@Immutable
data class MathText(
    val text: String,
    val face: MathFontFace = MathFontFace.MAIN_REGULAR,
) : MathNode
