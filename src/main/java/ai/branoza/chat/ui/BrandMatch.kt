/*
 * Pairs a glyph key with a BrandStyle; sparkles is false unless the caller sets it.
 */
package ai.branoza.chat.ui

internal data class BrandMatch(
    val glyphKey: String,
    val style: BrandStyle,
    val sparkles: Boolean = false,
)
