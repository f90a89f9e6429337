package ai.branoza.chat.ui

/**
 * A piece of message text: either inline prose or a TeX formula.
 */
internal sealed interface TextPiece {
    /**
     * Prose holds parsed inline markdown, while a formula keeps its raw TeX.
     */
    data class Prose(val inline: List<MarkdownInline>) : TextPiece

    data class Formula(val tex: String) : TextPiece
}
