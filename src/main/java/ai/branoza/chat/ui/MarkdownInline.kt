/*
 * Inline Markdown is modeled as a tree: Text, Code and Math hold raw strings, while Strong,
 * Emphasis and Link nest further inline nodes.
 */
package ai.branoza.chat.ui

sealed interface MarkdownInline {
    data class Text(val text: String) : MarkdownInline
    data class Code(val text: String) : MarkdownInline
    data class Math(val tex: String) : MarkdownInline
    data class Strong(val children: List<MarkdownInline>) : MarkdownInline
    data class Emphasis(val children: List<MarkdownInline>) : MarkdownInline
    data class Link(val children: List<MarkdownInline>, val url: String) : MarkdownInline
}
