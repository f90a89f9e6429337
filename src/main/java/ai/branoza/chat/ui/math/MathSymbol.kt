package ai.branoza.chat.ui.math

import androidx.compose.runtime.Immutable

/**
 * A symbol glyph with a resolved TeX [kind] (default [AtomKind.ORD]).
 */
@Immutable
data class MathSymbol(
    val text: String,
    val face: MathFontFace = MathFontFace.MAIN_REGULAR,
    val kind: AtomKind = AtomKind.ORD,
) : MathNode
