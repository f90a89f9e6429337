/*
 * Pins down parseMarkdown, parseInline and highlightTokens by comparing their whole output with
 * expected block and inline trees, so any change in splitting, nesting or token boundaries shows
 * up as unequal lists. The cases cover the block kinds, fences that never close, when dollar signs
 * open math, and inline groups that nest or turn plain formulas into TeX.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.ui.MarkdownInline.Code
import ai.branoza.chat.ui.MarkdownInline.Emphasis
import ai.branoza.chat.ui.MarkdownInline.Link
import ai.branoza.chat.ui.MarkdownInline.Math
import ai.branoza.chat.ui.MarkdownInline.Strong
import ai.branoza.chat.ui.MarkdownInline.Text
import org.junit.Assert.assertEquals
import org.junit.Test

/** J41 and J37: an answer's markdown as AssistantMarkdown gets it, and its code colouring. */
class MarkdownRenderingTest {
    @Test
    fun answerParsesToBlocksAndKotlinCodeGetsTokens() {
        val answer = """
            # Итог

            - первый *пункт*
              - вложенный
            1. шаг

            | Имя | Значение |
            |:----|-----:|
            | a | `1` |

            ```kotlin
            val s = "hi" // note
            ```
        """.trimIndent()
        val blocks = parseMarkdown(answer)
        // Blank lines give no blocks. The two-space indent makes the second bullet level 1, and
        // the number is kept as the string "1". A :---- rule aligns its column to START and -----:
        // to END, and table cells are inline lists, so the backticked 1 becomes Code.
        assertEquals(
            listOf(
                MarkdownBlock.Heading(1, listOf(Text("Итог"))),
                MarkdownBlock.Bullet(0, listOf(Text("первый "), Emphasis(listOf(Text("пункт"))))),
                MarkdownBlock.Bullet(1, listOf(Text("вложенный"))),
                MarkdownBlock.Numbered("1", listOf(Text("шаг"))),
                MarkdownBlock.Table(
                    header = listOf(listOf(Text("Имя")), listOf(Text("Значение"))),
                    alignments = listOf(TableAlign.START, TableAlign.END),
                    rows = listOf(listOf(listOf(Text("a")), listOf(Code("1")))),
                ),
                MarkdownBlock.Code("kotlin", "val s = \"hi\" // note"),
            ),
            blocks,
        )
        val code = blocks.last() as MarkdownBlock.Code
        // Only val, the string and the comment get tokens; s and = are left uncoloured.
        val spans = highlightTokens(code.text, code.language).map { code.text.substring(it.start, it.end) to it.kind }
        assertEquals(
            listOf("val" to TokenKind.KEYWORD, "\"hi\"" to TokenKind.STRING, "// note" to TokenKind.COMMENT),
            spans,
        )
    }

    @Test
    fun unclosedAndMismatchedFencesRunToTheEnd() {
        // A streaming answer whose fence is not closed yet.
        assertEquals(
            listOf(MarkdownBlock.Paragraph(listOf(Text("До"))), MarkdownBlock.Code("python", "x = 1\n# ещё")),
            parseMarkdown("До\n```python\nx = 1\n# ещё"),
        )
        // A shorter fence or the other marker does not close a ```` fence.
        assertEquals(listOf(MarkdownBlock.Code(null, "```\n~~~")), parseMarkdown("````\n```\n~~~\n````"))
        // An unclosed $$ likewise keeps every following line as display math.
        assertEquals(listOf(MarkdownBlock.MathBlock("a+b\n= c")), parseMarkdown("$$\na+b\n= c"))
    }

    @Test
    fun dollarsAreMathOnlyInRealPairs() {
        // The escaped dollar stays literal, and $10 does not pair with the dollar after а, but
        // $x^2$ does. \( and \) also delimit math.
        assertEquals(
            listOf(Text("цена $5 и $10, а "), Math("x^2"), Text(" и "), Math("\\frac{a}{b}")),
            parseInline("цена \\$5 и $10, а \$x^2$ и \\(\\frac{a}{b}\\)"),
        )
        // A dollar followed by a space opens no math, and \$ loses its backslash.
        assertEquals(listOf(Text("$ x$ и a\$b")), parseInline("$ x$ и a\\\$b"))
    }

    @Test
    fun groupsNestAndPlainFormulasBecomeMath() {
        // Brackets in link text and parentheses in the URL stay part of the link, math nests
        // inside strong, and underscores within a word are not emphasis.
        assertEquals(
            listOf(
                Strong(
                    listOf(
                        Text("см. "),
                        Link(listOf(Text("ссылку [1]")), "https://e.x/a_(b)"),
                        Text(" и "),
                        Math("\\sqrt{\\frac{a}{b}}"),
                    ),
                ),
                Text(" snake_case_name"),
            ),
            parseInline("**см. [ссылку [1]](https://e.x/a_(b)) и $\\sqrt{\\frac{a}{b}}$** snake_case_name"),
        )
        // A bare formula in prose becomes TeX: sqrt((a+b)) = 2x^2 turns into
        // \sqrt{\left(a+b\right)}=2x^{2}, with the final period kept as text, while x = 5 лет
        // stays plain.
        assertEquals(
            listOf(
                MarkdownBlock.Paragraph(listOf(Text("Ответ: "), Math("\\sqrt{\\left(a+b\\right)}=2x^{2}"), Text("."))),
                MarkdownBlock.Paragraph(listOf(Text("Это x = 5 лет"))),
            ),
            parseMarkdown("Ответ: sqrt((a+b)) = 2x^2.\n\nЭто x = 5 лет"),
        )
    }
}
