/*
 * Renders a list of parsed markdown blocks as Compose UI for an assistant chat bubble.
 * AssistantMarkdown first gathers every inline formula from the blocks and renders them into
 * images off the main thread. Any formula wider than a share of the screen width is marked as a
 * display formula. Paragraphs, headings and list items go through FlowText, which uses splitPieces
 * to pull those wide formulas out into centred DisplayMath blocks and draws the remaining prose
 * with RichText. buildRichText turns inline nodes into an AnnotatedString with placeholders for
 * the formula images, and splitDisplayEquation breaks long display formulas into rows at top-level
 * "=" signs.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.ui.math.MathFormula
import ai.branoza.chat.ui.math.MathImage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Нативный markdown ассистента: текст и формулы одним rich-text'ом, диаграммы — блоки на месте. */
@Composable
fun AssistantMarkdown(
    blocks: List<MarkdownBlock>,
    modifier: Modifier = Modifier,
    /** Отрисовка диаграммы по её индексу; null — диаграммы не рисуются. */
    diagramSlot: (@Composable (index: Int) -> Unit)? = null,
) {
    val tokens = branoza
    val density = LocalDensity.current
    val context = LocalContext.current
    // The bubble text colour serves both as the prose colour and as a key for formula rendering,
    // so changing it re-renders every inline formula image.
    val accent = tokens.bubbleAssistantText

    // inline-формулы рендерятся в картинки, которые вплетаются в текст
    val inlineMathTex = remember(blocks) { blocks.flatMap { inlineMathOf(it) }.distinct() }
    // The state is keyed on the formula set and the colour, so a change restarts from an empty
    // map. Until the effect finishes, buildRichText finds no image and shows each formula as raw
    // TeX text.
    val mathImages = remember(inlineMathTex, accent) { mutableStateOf<Map<String, MathImage>>(emptyMap()) }
    // Рендер формул — не на main thread.
    LaunchedEffect(inlineMathTex, accent) {
        // If inlineMathTex or accent changes while rendering is still running, LaunchedEffect
        // cancels this coroutine and starts a new one, so only the latest result is assigned.
        mathImages.value = withContext(Dispatchers.Default) {
            renderInlineMath(density, inlineMathTex, context, accent)
        }
    }
    val renderedMath = mathImages.value

    // формулы шире ~72% ширины чата не помещаются в строку и выносятся отдельным блоком
    val configuration = LocalConfiguration.current
    // Worked example: screenWidthDp 400 gives (400 − 40) × 0.72 = 259.2 dp, which is 712.8 px at
    // density 2.75. The value is compared against image widths in pixels.
    val maxLineWidth = with(density) {
        ((configuration.screenWidthDp - 40) * 0.72f).dp.toPx()
    }
    // Keys are TeX strings, so a formula that is too wide is treated as display math everywhere it
    // appears in this message, not just in one line.
    val displayMath = remember(renderedMath, maxLineWidth) {
        renderedMath.filterValues { it.widthPx > maxLineWidth }.keys
    }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Paragraph ->
                    FlowText(block.inline, renderedMath, displayMath, BranozaProse, accent)
                is MarkdownBlock.Heading -> {
                    // Levels 1–3 get their own size and line height; level 4 and above all fall
                    // back to 18 sp on a 25 sp line.
                    val size = when (block.level) { 1 -> 25.sp; 2 -> 22.sp; 3 -> 20.sp; else -> 18.sp }
                    val line = when (block.level) { 1 -> 33.sp; 2 -> 30.sp; 3 -> 27.sp; else -> 25.sp }
                    FlowText(
                        block.inline, renderedMath, displayMath,
                        BranozaProse.copy(fontSize = size, fontWeight = FontWeight.SemiBold, lineHeight = line),
                        tokens.textPrimary,
                        topGap = if (block.level <= 2) 6.dp else 2.dp,
                    )
                }
                is MarkdownBlock.Bullet ->
                    FlowText(block.inline, renderedMath, displayMath, BranozaProse, accent, marker = BULLET_MARKER, depth = block.depth)
                is MarkdownBlock.Numbered ->
                    FlowText(block.inline, renderedMath, displayMath, BranozaProse, accent, marker = "${block.number}.")
                is MarkdownBlock.Quote -> QuoteRow(block.inline, renderedMath)
                is MarkdownBlock.Code -> CodeBlock(block.text, block.language)
                is MarkdownBlock.Image -> MarkdownImage(block)
                is MarkdownBlock.MathBlock -> DisplayMath(block.tex)
                is MarkdownBlock.Table -> TableBlock(block, renderedMath)
                is MarkdownBlock.DiagramSlot -> diagramSlot?.invoke(block.index)
                // Divider is matched without "is", so it is a single object rather than a class
                // with data.
                MarkdownBlock.Divider -> Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .height(1.dp)
                        .background(tokens.borderSubtle),
                )
            }
        }
    }
}

/**
 * Разрезает строку на куски: формулы из [displayMath] (не влезающие в строку) становятся
 * [TextPiece.Formula], всё остальное между ними остаётся цельной прозой.
 */
private fun splitPieces(
    inline: List<MarkdownInline>,
    displayMath: Set<String>,
): List<TextPiece> {
    // With no display formulas the whole line stays one prose piece, and FlowText takes its
    // single-Text path.
    if (displayMath.isEmpty()) return listOf(TextPiece.Prose(inline))
    val pieces = mutableListOf<TextPiece>()
    val prose = mutableListOf<MarkdownInline>()
    for (item in inline) {
        // Only top-level Math items are checked. A formula nested inside Strong, Emphasis or Link
        // stays in the prose and is drawn inline even when it is wide.
        if (item is MarkdownInline.Math && item.tex in displayMath) {
            if (prose.isNotEmpty()) {
                // The buffer is copied before it is cleared, because the same list is reused for
                // the next run of prose.
                pieces += TextPiece.Prose(prose.toList())
                prose.clear()
            }
            pieces += TextPiece.Formula(item.tex)
        } else {
            prose += item
        }
    }
    if (prose.isNotEmpty()) pieces += TextPiece.Prose(prose.toList())
    // Example: [Text "a", Math x, Text "b"] with x in displayMath gives Prose[a], Formula x,
    // Prose[b]. Pieces can only be empty when inline is empty, and then the result is a single
    // empty Prose.
    return if (pieces.isEmpty()) listOf(TextPiece.Prose(inline)) else pieces
}

/**
 * Строка/абзац, в которых могут встретиться широкие формулы: они рисуются отдельными
 * блоками между кусками текста. Без таких формул ([splitPieces] вернул один кусок)
 * отрисовка идёт одним текстом.
 */
@Composable
private fun FlowText(
    inline: List<MarkdownInline>,
    images: Map<String, MathImage>,
    displayMath: Set<String>,
    style: TextStyle,
    color: Color,
    marker: String? = null,
    depth: Int = 0,
    topGap: Dp = 0.dp,
) {
    val pieces = remember(inline, displayMath) { splitPieces(inline, displayMath) }
    // A line made only of one wide formula yields a single Formula piece, so it does not take this
    // path and is drawn through the column below.
    if (pieces.size == 1 && pieces[0] is TextPiece.Prose) {
        val prose = pieces[0] as TextPiece.Prose
        if (marker == null) RichText(prose.inline, images, style, color, topGap)
        else ListRow(marker, depth, prose.inline, images)
        return
    }
    // topGap is applied to the whole column here, and the prose pieces inside get no gap of their
    // own.
    Column(Modifier.fillMaxWidth().padding(top = topGap), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Маркер списка ставится у первого куска — текста или формулы.
        var markerUsed = false
        pieces.forEach { piece ->
            when (piece) {
                is TextPiece.Prose -> if (piece.inline.isNotEmpty()) {
                    if (marker != null && !markerUsed) {
                        ListRow(marker, depth, piece.inline, images)
                        markerUsed = true
                    } else {
                        RichText(piece.inline, images, style, color, 0.dp)
                    }
                }
                is TextPiece.Formula -> if (marker != null && !markerUsed) {
                    // The formula takes the marker slot itself. The indent of 14 dp per depth
                    // level and the number's text match ListRow.
                    Row(Modifier.fillMaxWidth().padding(start = (depth * 14).dp)) {
                        if (marker == BULLET_MARKER) Box(
                            Modifier
                                .padding(top = 9.dp, end = 9.dp)
                                .width(5.dp)
                                .height(5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(branoza.textMuted),
                        ) else Text(
                            marker, color = branoza.textMuted, style = BranozaProse,
                            modifier = Modifier.widthIn(min = 20.dp).padding(end = 6.dp),
                        )
                        // weight(1f) gives the formula the width left after the marker, so
                        // DisplayMath centres it within that space.
                        Box(Modifier.weight(1f)) { DisplayMath(piece.tex) }
                    }
                    markerUsed = true
                } else DisplayMath(piece.tex)
            }
        }
    }
}

/**
 * Формула отдельным блоком по центру; длинное равенство, которое [splitDisplayEquation]
 * делит на части, рисуется столбцом.
 */
@Composable
private fun DisplayMath(tex: String) {
    val rows = remember(tex) { splitDisplayEquation(tex) }
    // Several rows are aligned to the start, with continuation rows indented 20 dp, so the "="
    // that opens each continuation row lines up under the first row's content.
    if (rows.size > 1) {
        // первая строка без отступа, продолжения сдвинуты вправо
        Column(
            Modifier.fillMaxWidth().padding(vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            rows.forEachIndexed { index, row ->
                val indent = if (index == 0) 0.dp else 20.dp
                MathFormula(row, display = true, modifier = Modifier.padding(start = indent), alignment = Alignment.CenterStart)
            }
        }
    } else {
        // A single row is centred across the full width.
        Box(Modifier.fillMaxWidth().padding(vertical = 2.dp), contentAlignment = Alignment.Center) {
            MathFormula(tex, display = true)
        }
    }
}

/**
 * Делит длинную display-формулу на строки по знакам «=» вне скобок и \left…\right;
 * если разбить нельзя — возвращает её целиком.
 */
fun splitDisplayEquation(tex: String): List<String> {
    // Formulas of 55 characters or fewer are never split. Longer ones are still returned whole if
    // they contain any of the listed commands, a \\ line break or a % character.
    if (tex.length <= 55) return listOf(tex)
    // окружения, переносы или сложная разметка построчно не делятся — как есть
    if (Regex(
            """\\(?:begin|end|tag|label|def|gdef|newcommand|renewcommand|over|atop|above|choose|color|displaystyle|textstyle|scriptstyle|scriptscriptstyle|small|tiny|large|Large|huge|Huge|bf|it|rm|mathversion|bfseries|itshape|rmfamily|sffamily|ttfamily|boldmath|mathsurround|mathcode|delcode|catcode|count|dimen|skip|muskip|toks)\b|\\\\|%""",
        ).containsMatchIn(tex)
    ) return listOf(tex)
    // cuts holds the indexes of splittable "=" signs. group is a stack of open brackets, and depth
    // counts \left minus \right.
    val cuts = mutableListOf<Int>()
    val group = mutableListOf<Char>()
    var depth = 0
    var i = 0
    while (i < tex.length) {
        val c = tex[i]
        if (c == '\\') {
            // A command is a backslash followed by letters or by one other character. The whole
            // command is skipped, so escaped braces such as \{ are never pushed onto group. A
            // trailing lone backslash finds no match and returns the formula whole.
            val m = Regex("^\\\\([A-Za-z]+|.)").find(tex.substring(i)) ?: return listOf(tex)
            // The bracket after \left or \right is not part of the command, so it is pushed or
            // popped on group by the next loop step, like any other bracket.
            when (m.groupValues[1]) { "left" -> depth++; "right" -> depth-- }
            i += m.value.length
            continue
        }
        when (c) {
            '(', '[', '{' -> group.add(c)
            ')', ']', '}' -> if (group.isEmpty() || group.removeAt(group.lastIndex) !=
                                  when (c) { ')' -> '('; ']' -> '['; else -> '{' })
                // A closing bracket with no opener, or one of the wrong kind, returns the formula
                // unsplit.
                return listOf(tex)
            '=' -> if (group.isEmpty() && depth == 0) {
                val before = tex.getOrNull(i - 1)
                // A compound sign such as <=, !=, := or == makes the whole formula unsplittable,
                // not just this one sign.
                if ((before != null && before in "<>!=:") || tex.getOrNull(i + 1) == '=') return listOf(tex)
                // The index of the "=" itself is stored, so every later part begins with its "=".
                cuts += i
            }
        }
        i++
    }
    // Unbalanced brackets or \left/\right, no usable "=", or more than 24 of them all leave the
    // formula whole.
    if (group.isNotEmpty() || depth != 0 || cuts.isEmpty() || cuts.size > 24) return listOf(tex)
    // Example: "f(x) = …" gives ["f(x)", "= …"].
    if (cuts.size == 1) {
        val cut = cuts[0]
        return listOf(tex.substring(0, cut).trim(), tex.substring(cut).trim())
    }
    val parts = mutableListOf<String>()
    var prev = 0
    // The first cut is dropped, so the left-hand side stays with the first "=". For "A = B = C"
    // the cuts are 2 and 6, which gives "A = B" and "= C".
    for (cut in cuts.drop(1)) {
        val part = tex.substring(prev, cut).trim()
        if (part.isNotEmpty()) parts += part
        prev = cut
    }
    val last = tex.substring(prev).trim()
    if (last.isNotEmpty()) parts += last
    // If fewer than two non-empty parts remain, the formula is returned whole.
    return if (parts.size > 1) parts else listOf(tex)
}

/**
 * RichText builds the text once per inline list, image map and colour set. rich.second supplies
 * the composables drawn in the "math-N" placeholders that rich.first refers to.
 */
@Composable
private fun RichText(
    inline: List<MarkdownInline>,
    images: Map<String, MathImage>,
    style: TextStyle,
    color: Color,
    topGap: Dp,
) {
    val tokens = branoza
    val density = LocalDensity.current.density
    val rich = remember(inline, images, tokens.link, tokens.inlineCodeBg, tokens.inlineCodeText) {
        buildRichText(inline, images, tokens.link, tokens.inlineCodeBg, tokens.inlineCodeText, density)
    }
    Text(
        text = rich.first,
        modifier = Modifier.fillMaxWidth().padding(top = topGap),
        color = color,
        inlineContent = rich.second,
        style = style,
    )
}

/**
 * ListRow indents 14 dp per depth level. Numbered markers get a minimum width of 20 dp so that
 * texts with one-digit and two-digit numbers start at the same x. The body always uses the prose
 * style and the bubble text colour.
 */
@Composable
private fun ListRow(marker: String, depth: Int, inline: List<MarkdownInline>, images: Map<String, MathImage>) {
    val tokens = branoza
    Row(Modifier.fillMaxWidth().padding(start = (depth * 14).dp), verticalAlignment = Alignment.Top) {
        if (marker == BULLET_MARKER) {
            Box(
                Modifier
                    .padding(end = 9.dp, top = 11.dp)
                    .width(5.dp)
                    .height(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(tokens.textMuted),
            )
        } else {
            Text(
                marker, color = tokens.textMuted, style = BranozaProse,
                modifier = Modifier.widthIn(min = 20.dp).padding(end = 6.dp),
            )
        }
        RichText(inline, images, BranozaProse, tokens.bubbleAssistantText, 0.dp)
    }
}

/**
 * QuoteRow receives no displayMath, so wide formulas in quotes stay inline. The intrinsic-minimum
 * row height lets the 2 dp bar's fillMaxHeight match the height of the text.
 */
@Composable
private fun QuoteRow(inline: List<MarkdownInline>, images: Map<String, MathImage>) {
    val tokens = branoza
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        Box(Modifier.width(2.dp).fillMaxHeight().clip(RoundedCornerShape(1.dp)).background(tokens.quoteBorder))
        Box(Modifier.padding(start = 12.dp)) {
            RichText(inline, images, BranozaProse, tokens.textSecondary, 0.dp)
        }
    }
}

/**
 * TableBlock scrolls horizontally. Its minimum width of 132 dp per column matches the fixed cell
 * width in TableRow, so 3 columns need 396 dp and scroll sideways on narrower screens. A table
 * with no alignments still counts as one column.
 */
@Composable
private fun TableBlock(table: MarkdownBlock.Table, images: Map<String, MathImage>) {
    val tokens = branoza
    val scroll = rememberScrollState()
    val columns = table.alignments.size.coerceAtLeast(1)
    Column(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll)
            .widthIn(min = 132.dp * columns)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, tokens.tableBorder, RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.Top,
    ) {
        TableRow(table.header, table.alignments, images, header = true)
        table.rows.forEach { row ->
            Box(Modifier.fillMaxWidth().height(1.dp).background(tokens.tableBorder))
            TableRow(row, table.alignments, images, header = false)
        }
    }
}

/**
 * Every cell is a fixed 132 dp wide, including its 10 dp side padding. Cells beyond the alignment
 * list fall back to Start through getOrNull.
 */
@Composable
private fun TableRow(
    cells: List<List<MarkdownInline>>,
    aligns: List<TableAlign>,
    images: Map<String, MathImage>,
    header: Boolean,
) {
    val tokens = branoza
    val density = LocalDensity.current.density
    Row(
        Modifier.fillMaxWidth().background(if (header) tokens.tableHeaderBg else Color.Transparent),
        verticalAlignment = Alignment.Top,
    ) {
        cells.forEachIndexed { index, cell ->
            val rich = remember(cell, images, tokens.link, tokens.inlineCodeBg, tokens.inlineCodeText) {
                buildRichText(cell, images, tokens.link, tokens.inlineCodeBg, tokens.inlineCodeText, density)
            }
            Text(
                text = rich.first,
                modifier = Modifier
                    .width(132.dp)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = tokens.bubbleAssistantText,
                textAlign = when (aligns.getOrNull(index)) {
                    TableAlign.CENTER -> TextAlign.Center
                    TableAlign.END -> TextAlign.End
                    else -> TextAlign.Start
                },
                inlineContent = rich.second,
                style = BranozaProse.copy(
                    fontSize = 14.sp,
                    fontWeight = if (header) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 20.sp,
                ),
            )
        }
    }
}

/**
 * MarkdownImage loads the URL with Coil. A blank alt text gets a fallback description, and Fit
 * keeps the aspect ratio within the 320 dp height cap.
 */
@Composable
private fun MarkdownImage(block: MarkdownBlock.Image) {
    AsyncImage(
        model = block.url,
        contentDescription = block.alt.ifBlank { "Изображение из ответа" },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .clip(RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun CodeBlock(code: String, language: String?) {
    val tokens = branoza
    val clipboard = LocalClipboardManager.current
    // This state has no key, so once copy is pressed it stays true for as long as this code block
    // stays in composition. CodeBlockCopyLabel reads it.
    val copied = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.codeBg)
            .border(1.dp, tokens.codeBorder, RoundedCornerShape(12.dp)),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            Modifier.fillMaxWidth().background(tokens.codeHeaderBg).padding(start = 12.dp, end = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When no language is given, the header shows the fallback label instead.
            Text(
                language?.uppercase() ?: "КОД", color = tokens.textMuted,
                style = TextStyle(fontSize = 11.sp, letterSpacing = 0.08.em),
            )
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(code))
                copied.value = true
            }) { CodeBlockCopyLabel(tokens, copied) }
        }
        // The code is appended alone, so the token offsets from highlightTokens index directly
        // into this text. Every token must lie within the code's length for addStyle.
        val highlighted = remember(code, language) {
            buildAnnotatedString {
                append(code)
                highlightTokens(code, language).forEach { tok ->
                    val style = when (tok.kind) {
                        TokenKind.KEYWORD -> SpanStyle(color = Color(0xFFFF7B72), fontWeight = FontWeight.Medium)
                        TokenKind.STRING -> SpanStyle(color = Color(0xFF79C0FF))
                        TokenKind.COMMENT -> SpanStyle(color = Color(0xFF8B949E), fontStyle = FontStyle.Italic)
                        TokenKind.NUMBER -> SpanStyle(color = Color(0xFFD9A05B))
                    }
                    addStyle(style, tok.start, tok.end)
                }
            }
        }
        // Inside horizontal scroll the text has unbounded width, so long code lines scroll
        // sideways instead of wrapping.
        Box(
            Modifier.horizontalScroll(rememberScrollState()).padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = highlighted, color = tokens.bubbleAssistantText,
                style = TextStyle(fontSize = 13.sp, fontFamily = FontFamily.Monospace, lineHeight = 20.sp),
            )
        }
    }
}

/**
 * The bullet character is only compared against, never drawn: ListRow and FlowText draw a 5 dp dot
 * whenever the marker equals it.
 */
private const val BULLET_MARKER = "•"
private val ProseSize = 17.sp
/**
 * The 31 sp line height on 17 sp text is centred and untrimmed, so the extra space is split above
 * and below every line, including the first and last.
 */
private val BranozaProse = TextStyle(
    fontSize = ProseSize,
    lineHeight = 31.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

/** Кегль inline-формул: на 10% крупнее текста. */
internal val InlineMathSize = (ProseSize.value * 1.1f).sp

// --- построение AnnotatedString ---

/** Возвращает (текст, содержимое плейсхолдеров-формул по ключам "math-N"). */
private fun buildRichText(
    inline: List<MarkdownInline>,
    images: Map<String, MathImage>,
    linkColor: Color,
    codeBg: Color,
    codeFg: Color,
    density: Float,
): Pair<AnnotatedString, Map<String, InlineTextContent>> {
    // The map keeps insertion order. Keys count from math-0 on each call, so they are unique only
    // within one AnnotatedString, which is the scope Text resolves them in.
    val inlineContent = linkedMapOf<String, InlineTextContent>()
    var mathCount = 0

    // This local extension handles nested lists by recursion. Calls with a String argument still
    // go to the builder's own append.
    fun AnnotatedString.Builder.append(items: List<MarkdownInline>) {
        items.forEach { item ->
            when (item) {
                is MarkdownInline.Text -> append(item.text)
                is MarkdownInline.Strong -> {
                    // Each push is paired with a pop around the children, so nested styles stack;
                    // for example, bold inside italic ends up both.
                    pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                    append(item.children)
                    pop()
                }
                is MarkdownInline.Emphasis -> {
                    pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    append(item.children)
                    pop()
                }
                is MarkdownInline.Code -> {
                    pushStyle(
                        SpanStyle(color = codeFg, fontSize = 14.sp, fontFamily = FontFamily.Monospace, background = codeBg),
                    )
                    append(item.text)
                    pop()
                }
                is MarkdownInline.Link -> {
                    val id = pushLink(
                        LinkAnnotation.Url(
                            item.url,
                            TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)),
                        ),
                    )
                    // pop(id) in finally returns the builder to the depth it had before the link,
                    // even if appending a child throws.
                    try { append(item.children) } finally { pop(id) }
                }
                is MarkdownInline.Math -> {
                    val mathImage = images[item.tex]
                    // With no rendered image, the formula is shown as raw TeX.
                    if (mathImage == null) {
                        append(item.tex)
                    } else {
                        val key = "math-${mathCount++}"
                        // The placeholder size is the pixel size divided by density, used as sp.
                        // For example, 110 px at density 2.75 gives 40 sp.
                        inlineContent[key] = InlineTextContent(
                            Placeholder(
                                width = (mathImage.widthPx / density).sp,
                                height = (mathImage.heightPx / density).sp,
                                placeholderVerticalAlign = PlaceholderVerticalAlign.TextBottom,
                            ),
                        ) {
                            // The image fills the placeholder's height, and the placeholder is
                            // sized from the same bitmap.
                            Image(
                                mathImage.bitmap.asImageBitmap(), contentDescription = null,
                                modifier = Modifier.fillMaxHeight(),
                            )
                        }
                        appendInlineContent(key)
                    }
                }
            }
        }
    }

    val text = buildAnnotatedString { append(inline) }
    return text to inlineContent
}

/** Все inline-формулы в блоке — для асинхронного рендеринга их рисунков. */
private fun inlineMathOf(block: MarkdownBlock): List<String> {
    // Only the text-bearing blocks listed here contribute formulas. A header is a list of cells,
    // so it is flattened once; rows are lists of cells, so they are flattened twice.
    val inline = when (block) {
        is MarkdownBlock.Paragraph -> block.inline
        is MarkdownBlock.Heading -> block.inline
        is MarkdownBlock.Bullet -> block.inline
        is MarkdownBlock.Numbered -> block.inline
        is MarkdownBlock.Quote -> block.inline
        is MarkdownBlock.Table -> block.header.flatten() + block.rows.flatten().flatten()
        else -> emptyList()
    }
    return collectMath(inline)
}

/**
 * collectMath recurses into Strong, Emphasis and Link. Text and Code add nothing, so TeX inside
 * inline code is never rendered.
 */
private fun collectMath(inline: List<MarkdownInline>): List<String> = inline.flatMap { item ->
    when (item) {
        is MarkdownInline.Math -> listOf(item.tex)
        is MarkdownInline.Strong -> collectMath(item.children)
        is MarkdownInline.Emphasis -> collectMath(item.children)
        is MarkdownInline.Link -> collectMath(item.children)
        else -> emptyList()
    }
}
