/*
 * Models parsed Markdown as a closed set of block kinds: text blocks hold inline lists, while
 * code, math and image blocks keep raw strings.
 */
package ai.branoza.chat.ui

/**
 * Being sealed, a when over these blocks can be exhaustive with no else branch.
 */
sealed interface MarkdownBlock {
  data class Heading(val level: Int, val inline: List<MarkdownInline>) : MarkdownBlock

  data class Paragraph(val inline: List<MarkdownInline>) : MarkdownBlock

  data class Bullet(val depth: Int, val inline: List<MarkdownInline>) : MarkdownBlock

  data class Numbered(val number: String, val inline: List<MarkdownInline>) : MarkdownBlock

  data class Quote(val inline: List<MarkdownInline>) : MarkdownBlock

  data class Code(val language: String?, val text: String) : MarkdownBlock

  data class MathBlock(val tex: String) : MarkdownBlock

  data class Image(val alt: String, val url: String) : MarkdownBlock

  data object Divider : MarkdownBlock

  /**
   * Each cell is a list of inlines, and nothing here checks that alignments and rows match the
   * header's length.
   */
  data class Table(
    val header: List<List<MarkdownInline>>,
    val alignments: List<TableAlign>,
    val rows: List<List<List<MarkdownInline>>>,
  ) : MarkdownBlock

  data class DiagramSlot(val index: Int) : MarkdownBlock
}
