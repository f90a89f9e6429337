package ai.branoza.chat.ui

/**
 * Turns an answer's markdown into the blocks [AssistantMarkdown] draws. Line based: fenced code
 * (an unclosed fence runs to the end, so a streaming answer shows its code as it grows), `$$`/`\[`
 * display math, ATX headings, dividers, pipe tables, block images, quotes, bullet and numbered
 * lists, the diagram slot markers of [layoutDiagramBlocks], and paragraphs of everything else.
 * Single line breaks inside a paragraph are kept, as a chat answer means them.
 */
internal fun parseMarkdown(text: String): List<MarkdownBlock> {
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').split('\n')
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    // Indents of the open list levels; a deeper item nests one level below the previous one.
    val listIndents = mutableListOf<Int>()

    fun flushParagraph() {
        if (paragraph.isEmpty()) return
        blocks += MarkdownBlock.Paragraph(linesInline(paragraph))
        paragraph.clear()
    }

    fun listDepth(indent: Int): Int {
        while (listIndents.isNotEmpty() && listIndents.last() > indent) listIndents.removeAt(listIndents.lastIndex)
        if (listIndents.isEmpty() || listIndents.last() < indent) listIndents += indent
        return listIndents.size - 1
    }

    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        if (line.isBlank()) {
            flushParagraph()
            i++
            continue
        }
        val fence = fenceOf(line)
        val bullet = BULLET_ITEM.matchEntire(line)
        val numbered = NUMBERED_ITEM.matchEntire(line)
        if (bullet == null && numbered == null) listIndents.clear()
        val trimmed = line.trim()
        when {
            DIAGRAM_SLOT_LINE.matches(line) -> {
                flushParagraph()
                blocks += MarkdownBlock.DiagramSlot(DIAGRAM_SLOT_LINE.matchEntire(line)!!.groupValues[1].toInt())
                i++
            }
            fence != null -> {
                flushParagraph()
                val indent = line.length - line.trimStart().length
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !closesFence(lines[i], fence)) {
                    body += lines[i].removeIndent(indent)
                    i++
                }
                i++ // the closing fence, or past the end
                val code = body.joinToString("\n")
                blocks += if (fence.language?.lowercase() == "math") MarkdownBlock.MathBlock(code.trim())
                else MarkdownBlock.Code(fence.language, code)
            }
            trimmed.startsWith("$$") || trimmed.startsWith("\\[") -> {
                flushParagraph()
                val close = if (trimmed.startsWith("$$")) "$$" else "\\]"
                val first = trimmed.substring(2)
                val tex = StringBuilder()
                if (first.trimEnd().endsWith(close) && first.isNotBlank()) {
                    tex.append(first.trimEnd().removeSuffix(close))
                    i++
                } else {
                    tex.append(first)
                    i++
                    // An unclosed block runs to the end of the answer.
                    while (i < lines.size) {
                        val next = lines[i].trimEnd()
                        i++
                        if (next.endsWith(close)) {
                            tex.append('\n').append(next.removeSuffix(close))
                            break
                        }
                        tex.append('\n').append(next)
                    }
                }
                val formula = tex.toString().trim()
                if (formula.isNotEmpty()) blocks += MarkdownBlock.MathBlock(formula)
            }
            HEADING.matches(line) -> {
                flushParagraph()
                val match = HEADING.matchEntire(line)!!
                blocks += MarkdownBlock.Heading(match.groupValues[1].length, parseInline(match.groupValues[2]))
                i++
            }
            DIVIDER.matches(line) -> {
                flushParagraph()
                blocks += MarkdownBlock.Divider
                i++
            }
            '|' in line && i + 1 < lines.size && isTableDelimiter(lines[i + 1]) -> {
                flushParagraph()
                val header = splitTableRow(line)
                val alignments = splitTableRow(lines[i + 1]).map { cell ->
                    val spec = cell.trim()
                    when {
                        spec.startsWith(':') && spec.endsWith(':') -> TableAlign.CENTER
                        spec.endsWith(':') -> TableAlign.END
                        else -> TableAlign.START
                    }
                }
                val columns = header.size
                i += 2
                val rows = mutableListOf<List<List<MarkdownInline>>>()
                while (i < lines.size && lines[i].isNotBlank() && '|' in lines[i]) {
                    // Short rows are padded and long ones cut to the header's width.
                    val cells = splitTableRow(lines[i])
                    rows += List(columns) { parseInline(cells.getOrElse(it) { "" }.trim()) }
                    i++
                }
                blocks += MarkdownBlock.Table(
                    header.map { parseInline(it.trim()) },
                    List(columns) { alignments.getOrElse(it) { TableAlign.START } },
                    rows,
                )
            }
            BLOCK_IMAGE.matches(line) -> {
                flushParagraph()
                val match = BLOCK_IMAGE.matchEntire(line)!!
                blocks += MarkdownBlock.Image(match.groupValues[1], match.groupValues[2])
                i++
            }
            QUOTE.matches(line) -> {
                flushParagraph()
                val quoted = mutableListOf<String>()
                while (i < lines.size && QUOTE.matches(lines[i])) {
                    quoted += QUOTE.matchEntire(lines[i])!!.groupValues[1]
                    i++
                }
                blocks += MarkdownBlock.Quote(linesInline(quoted))
            }
            bullet != null || numbered != null -> {
                flushParagraph()
                val match = bullet ?: numbered!!
                val indent = match.groupValues[1].replace("\t", "    ").length
                val item = mutableListOf(match.groupValues[3])
                i++
                // Indented lines that start no block of their own continue the item.
                while (i < lines.size && lines[i].isNotBlank() && lines[i].startsWith(" ") &&
                    !startsBlock(lines, i)
                ) {
                    item += lines[i].trim()
                    i++
                }
                val depth = listDepth(indent)
                blocks += if (bullet != null) MarkdownBlock.Bullet(depth, linesInline(item))
                else MarkdownBlock.Numbered(match.groupValues[2], linesInline(item))
            }
            else -> {
                paragraph += line.trim()
                i++
            }
        }
    }
    flushParagraph()
    return blocks
}

/** True when line [index] opens a block of its own, which ends a list item. */
private fun startsBlock(lines: List<String>, index: Int): Boolean {
    val line = lines[index]
    val trimmed = line.trim()
    return fenceOf(line) != null || HEADING.matches(line) || DIVIDER.matches(line) ||
        QUOTE.matches(line) || BULLET_ITEM.matches(line) || NUMBERED_ITEM.matches(line) ||
        DIAGRAM_SLOT_LINE.matches(line) || trimmed.startsWith("$$") || trimmed.startsWith("\\[") ||
        ('|' in line && index + 1 < lines.size && isTableDelimiter(lines[index + 1]))
}

/** The opening fence of a code block, or null; the language is the first word of the info. */
private fun fenceOf(line: String): Fence? {
    val match = FENCE_OPEN.matchEntire(line) ?: return null
    val marker = match.groupValues[1]
    // A backtick fence's info string may not contain backticks.
    if (marker[0] == '`' && '`' in match.groupValues[2]) return null
    val language = match.groupValues[2].trim().substringBefore(' ').ifEmpty { null }
    return Fence(marker[0], marker.length, language)
}

/** A closing fence uses the opener's character, at least as many times, and nothing else. */
private fun closesFence(line: String, fence: Fence): Boolean {
    val match = FENCE_CLOSE.matchEntire(line) ?: return false
    val marker = match.groupValues[1]
    return marker[0] == fence.char && marker.length >= fence.length
}

private fun String.removeIndent(indent: Int): String {
    var cut = 0
    while (cut < indent && cut < length && this[cut] == ' ') cut++
    return substring(cut)
}

private fun isTableDelimiter(line: String): Boolean {
    if ('-' !in line || '|' !in line) return false
    val cells = splitTableRow(line)
    return cells.isNotEmpty() && cells.all { TABLE_DELIMITER_CELL.matches(it) }
}

/**
 * Cells of a pipe-table row. The outer pipes are optional; a pipe escaped with a backslash or
 * inside a code span stays in its cell.
 */
private fun splitTableRow(line: String): List<String> {
    var row = line.trim()
    if (row.startsWith('|')) row = row.substring(1)
    if (row.endsWith('|') && !row.endsWith("\\|")) row = row.dropLast(1)
    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var inCode = false
    var i = 0
    while (i < row.length) {
        val c = row[i]
        when {
            c == '\\' && i + 1 < row.length -> {
                cell.append(c).append(row[i + 1])
                i += 2
                continue
            }
            c == '`' -> inCode = !inCode
            c == '|' && !inCode -> {
                cells += cell.toString()
                cell.clear()
                i++
                continue
            }
        }
        cell.append(c)
        i++
    }
    cells += cell.toString()
    return cells
}

/**
 * Inline runs of several source lines, joined by line breaks. A line that is a bare formula such
 * as `x^2 + 1 = 0` becomes math (see [bareMathInline]).
 */
private fun linesInline(lines: List<String>): List<MarkdownInline> {
    val out = mutableListOf<MarkdownInline>()
    lines.forEachIndexed { index, line ->
        if (index > 0) out += MarkdownInline.Text("\n")
        out += bareMathInline(line) ?: parseInline(line)
    }
    return mergeText(out)
}

/**
 * Inline markdown of one block: `code`, `$…$`, `$$…$$`, `\(…\)` and `\[…\]` math, `**strong**`,
 * `*emphasis*` (also with underscores), `[links](url)`, `<autolinks>`, bare http(s) addresses and
 * backslash escapes. A delimiter without its partner stays literal text.
 */
internal fun parseInline(source: String): List<MarkdownInline> {
    val out = mutableListOf<MarkdownInline>()
    val text = StringBuilder()
    fun flush() {
        if (text.isNotEmpty()) {
            out += MarkdownInline.Text(text.toString())
            text.clear()
        }
    }
    fun emit(node: MarkdownInline) {
        flush()
        out += node
    }

    var i = 0
    while (i < source.length) {
        val c = source[i]
        when {
            c == '\\' -> {
                val next = source.getOrNull(i + 1)
                val close = when (next) { '(' -> "\\)"; '[' -> "\\]"; else -> null }
                val end = if (close != null) source.indexOf(close, i + 2) else -1
                when {
                    end > i + 2 && source.substring(i + 2, end).isNotBlank() -> {
                        emit(MarkdownInline.Math(source.substring(i + 2, end).trim()))
                        i = end + 2
                    }
                    next != null && next in ESCAPABLE -> {
                        text.append(next)
                        i += 2
                    }
                    else -> {
                        text.append(c)
                        i++
                    }
                }
            }
            c == '`' -> {
                val run = runLength(source, i, '`')
                val end = findBacktickRun(source, i + run, run)
                if (end < 0) {
                    text.append(source, i, i + run)
                    i += run
                } else {
                    var code = source.substring(i + run, end).replace('\n', ' ')
                    if (code.length > 2 && code.startsWith(' ') && code.endsWith(' ') && code.isNotBlank()) {
                        code = code.substring(1, code.length - 1)
                    }
                    emit(MarkdownInline.Code(code))
                    i = end + run
                }
            }
            c == '$' -> {
                val end = mathEnd(source, i)
                if (end < 0) {
                    text.append(c)
                    i++
                } else {
                    val marker = if (source.startsWith("$$", i)) 2 else 1
                    emit(MarkdownInline.Math(source.substring(i + marker, end).trim()))
                    i = end + marker
                }
            }
            c == '*' || c == '_' -> {
                val run = runLength(source, i, c)
                val size = minOf(run, 3)
                val end = emphasisEnd(source, i, size)
                if (end < 0) {
                    text.append(source, i, i + run)
                    i += run
                } else {
                    val inner = parseInline(source.substring(i + size, end))
                    emit(
                        when (size) {
                            1 -> MarkdownInline.Emphasis(inner)
                            2 -> MarkdownInline.Strong(inner)
                            else -> MarkdownInline.Strong(listOf(MarkdownInline.Emphasis(inner)))
                        },
                    )
                    i = end + size
                }
            }
            c == '[' || (c == '!' && source.getOrNull(i + 1) == '[') -> {
                val open = if (c == '!') i + 1 else i
                val link = linkAt(source, open)
                if (link == null) {
                    text.append(source, i, open + 1)
                    i = open + 1
                } else {
                    val (label, url, end) = link
                    // An image inside running text has no place of its own, so it shows as a
                    // link to the picture.
                    val children = if (c == '!') listOf(MarkdownInline.Text(label.ifBlank { url }))
                    else parseInline(label)
                    emit(MarkdownInline.Link(children, url))
                    i = end
                }
            }
            c == '<' -> {
                val br = LINE_BREAK_TAG.matchAt(source, i)
                val auto = AUTOLINK.matchAt(source, i)
                when {
                    br != null -> {
                        text.append('\n')
                        i += br.value.length
                    }
                    auto != null -> {
                        val url = auto.groupValues[1]
                        emit(MarkdownInline.Link(listOf(MarkdownInline.Text(url)), url))
                        i += auto.value.length
                    }
                    else -> {
                        text.append(c)
                        i++
                    }
                }
            }
            (c == 'h' || c == 'H') && (i == 0 || !source[i - 1].isLetterOrDigit()) &&
                BARE_URL.matchAt(source, i) != null -> {
                val url = trimUrl(BARE_URL.matchAt(source, i)!!.value)
                emit(MarkdownInline.Link(listOf(MarkdownInline.Text(url)), url))
                i += url.length
            }
            else -> {
                text.append(c)
                i++
            }
        }
    }
    flush()
    return mergeText(out)
}

private fun runLength(source: String, start: Int, char: Char): Int {
    var end = start
    while (end < source.length && source[end] == char) end++
    return end - start
}

/** Start of the next run of exactly [run] backticks from [from], or -1. */
private fun findBacktickRun(source: String, from: Int, run: Int): Int {
    var i = from
    while (i < source.length) {
        if (source[i] == '`') {
            val length = runLength(source, i, '`')
            if (length == run) return i
            i += length
        } else {
            i++
        }
    }
    return -1
}

/**
 * Index of the `$` (or `$$`) closing the math opened at [start], or -1. `$$…$$` closes at the next
 * `$$`. A single `$` must be followed by a non-space, and its closer must follow a non-space, not
 * be escaped, and not be followed by a digit, all on one line. A `$` after a space that could open
 * math itself ends the search, so in "$5 and $10" or "$10, but $x$" the first `$` stays text.
 */
private fun mathEnd(source: String, start: Int): Int {
    if (source.startsWith("$$", start)) {
        val end = source.indexOf("$$", start + 2)
        return if (end > start + 2 && source.substring(start + 2, end).isNotBlank()) end else -1
    }
    val first = source.getOrNull(start + 1) ?: return -1
    if (first.isWhitespace() || first == '$') return -1
    var i = start + 1
    while (i < source.length) {
        when (source[i]) {
            '\\' -> i++
            '\n' -> return -1
            '$' -> when {
                !source[i - 1].isWhitespace() -> if (source.getOrNull(i + 1)?.isDigit() != true) return i
                source.getOrNull(i + 1)?.isWhitespace() == false -> return -1
            }
        }
        i++
    }
    return -1
}

/**
 * Index of the delimiter run of [size] closing the emphasis opened at [start], or -1. The opener
 * must be followed and the closer preceded by a non-space; underscores only open and close at
 * word edges, so snake_case stays text. Code spans and math in between are skipped.
 */
private fun emphasisEnd(source: String, start: Int, size: Int): Int {
    val char = source[start]
    val after = source.getOrNull(start + size) ?: return -1
    if (after.isWhitespace()) return -1
    if (char == '_' && start > 0 && source[start - 1].isLetterOrDigit()) return -1
    var i = start + size
    while (i < source.length) {
        val c = source[i]
        when {
            c == '\\' -> i += 2
            c == '`' -> {
                val run = runLength(source, i, '`')
                val end = findBacktickRun(source, i + run, run)
                i = if (end < 0) i + run else end + run
            }
            c == '$' -> {
                val end = mathEnd(source, i)
                i = if (end < 0) i + 1 else end + if (source.startsWith("$$", i)) 2 else 1
            }
            c == char -> {
                val run = runLength(source, i, char)
                val closes = run >= size && i > start + size && !source[i - 1].isWhitespace() &&
                    (char != '_' || source.getOrNull(i + run)?.isLetterOrDigit() != true)
                // In a longer run the closer is its last characters, so "**a***" nests right.
                if (closes && (run == size || size > 1)) return i + run - size
                i += run
            }
            else -> i++
        }
    }
    return -1
}

/**
 * A link `[label](url "title")` whose `[` is at [open]: its label, address and the index just past
 * it; null if it is not one. Brackets and parentheses may nest inside.
 */
private fun linkAt(source: String, open: Int): Triple<String, String, Int>? {
    var depth = 0
    var close = -1
    var i = open
    while (i < source.length) {
        when (source[i]) {
            '\\' -> i++
            '[' -> depth++
            ']' -> if (--depth == 0) {
                close = i
                break
            }
        }
        i++
    }
    if (close < 0 || source.getOrNull(close + 1) != '(') return null
    depth = 0
    var end = -1
    i = close + 1
    while (i < source.length) {
        when (source[i]) {
            '\\' -> i++
            '(' -> depth++
            ')' -> if (--depth == 0) {
                end = i
                break
            }
            '\n' -> return null
        }
        i++
    }
    if (end < 0) return null
    val target = source.substring(close + 2, end).trim()
    val url = LINK_TITLE.replace(target, "").trim().removePrefix("<").removeSuffix(">")
    if (url.isEmpty() || url.any { it.isWhitespace() }) return null
    return Triple(source.substring(open + 1, close), url, end + 1)
}

/** Drops trailing punctuation from a bare address; a ')' stays when it closes a '(' of the URL. */
private fun trimUrl(url: String): String {
    var end = url.length
    while (end > 0) {
        val last = url[end - 1]
        if (last in ".,;:!?'\"" ||
            (last == ')' && url.substring(0, end).count { it == ')' } > url.substring(0, end).count { it == '(' })
        ) end-- else break
    }
    return url.substring(0, end)
}

private fun mergeText(items: List<MarkdownInline>): List<MarkdownInline> {
    val out = mutableListOf<MarkdownInline>()
    items.forEach { item ->
        val last = out.lastOrNull()
        if (item is MarkdownInline.Text && last is MarkdownInline.Text) {
            out[out.lastIndex] = MarkdownInline.Text(last.text + item.text)
        } else if (!(item is MarkdownInline.Text && item.text.isEmpty())) {
            out += item
        }
    }
    return out
}

private const val ESCAPABLE = "\\`*_{}[]()#+-.!|\$~<>\"'"
private val FENCE_OPEN = Regex("""^\s*(`{3,}|~{3,})(.*)$""")
private val FENCE_CLOSE = Regex("""^\s*(`{3,}|~{3,})\s*$""")
private val HEADING = Regex("""^ {0,3}(#{1,6})\s+(.*?)(?:\s+#+)?\s*$""")
private val DIVIDER = Regex("""^ {0,3}([-*_])(?:\s*\1){2,}\s*$""")
private val QUOTE = Regex("""^ {0,3}> ?(.*)$""")
private val BULLET_ITEM = Regex("""^(\s*)([-*+•])\s+(.*)$""")
private val NUMBERED_ITEM = Regex("""^(\s*)(\d{1,9})[.)]\s+(.*)$""")
private val BLOCK_IMAGE = Regex("""^\s*!\[([^\]]*)]\(\s*<?([^\s)>]+)>?(?:\s+"[^"]*")?\s*\)\s*$""")
private val TABLE_DELIMITER_CELL = Regex("""^\s*:?-+:?\s*$""")
private val LINK_TITLE = Regex("""\s+(?:"[^"]*"|'[^']*')$""")
private val LINE_BREAK_TAG = Regex("""<br\s*/?>""", RegexOption.IGNORE_CASE)
private val AUTOLINK = Regex("""<((?:https?|mailto):[^\s<>]+)>""", RegexOption.IGNORE_CASE)
private val BARE_URL = Regex("""https?://[^\s<>"`]+""", RegexOption.IGNORE_CASE)
