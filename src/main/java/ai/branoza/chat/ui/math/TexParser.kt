/*
 * Parses a TeX math string into a MathNode tree by recursive descent over one cursor, pos, which
 * the reading methods advance. parse makes a fresh parser whose parseDoc calls parseList;
 * parseList dispatches on each character and hands commands to parseCommand, which tries the
 * companion lookup tables before structured commands like \frac, \sqrt, \left and \begin, and
 * those call parseArgument, readRawGroup or parseList again. A Stop value tells each nested
 * parseList which terminator ends it; apart from GROUP's '}' the terminator is left for the
 * caller, so parseSqrt, parseDelimited and parseEnvironment consume their own closing token. At
 * MAX_PARSE_DEPTH, content falls back to raw text or empty nodes.
 */
package ai.branoza.chat.ui.math

// =====================================================================================
// The TeX parser that turns a math string into a MathNode tree. It works purely on the
// source String. Depth is capped everywhere, and every loop stops at a token limit or at
// the end of the input, so a group without its close brace simply ends there.
// =====================================================================================
internal class TexParser private constructor(
    private val source: String,
    private val display: Boolean,
) {
    /**
     * Cursor shared by every reader; each method starts at pos and leaves it just past what it
     * consumed, so the order of calls decides what each one sees.
     */
    private var pos = 0
    /**
     * Read once, since source does not change after construction.
     */
    private val len = source.length
    /**
     * Current nesting level, raised before and lowered after each nested parseList or parseCommand
     * call; the checks against MAX_PARSE_DEPTH use it to choose raw text or empty content instead
     * of recursing.
     */
    private var depth = 0

    /**
     * GROUP ends at '}' and eats it, CELL ends before '&', a "\\" or \end, RIGHT before \right,
     * BRACKET before ']', and TOP only before \end; under every stop but GROUP, parseList steps
     * over a '}' and drops it.
     */
    private enum class Stop { TOP, GROUP, CELL, RIGHT, BRACKET }

    /**
     * The whole input becomes one row of top-level nodes; a top-level \end ends the list, and
     * whatever follows it is not parsed.
     */
    private fun parseDoc(): MathNode = MathRow(parseList(Stop.TOP))

    // ---------------------------------------------------------------- low level
    private fun skipWs() {
        // Skips blanks, tabs, line breaks and form feeds, plus a % comment up to its newline,
        // which the next pass then skips; it stops on the first other character or at the end.
        while (pos < len) {
            val c = source[pos]
            when {
                c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000C' -> pos++
                c == '%' -> { // comment to end of line
                    while (pos < len && source[pos] != '\n') pos++
                }
                else -> return
            }
        }
    }

    /** Reads a command name after a backslash; [pos] sits on the backslash. */
    private fun readCommand(): String {
        // Reads without moving pos, leaving the choice to consume to the caller through
        // consumeCommand; returns "" when pos is not on a backslash or the backslash is the last
        // character.
        if (pos >= len || source[pos] != '\\') return ""
        if (pos + 1 >= len) return ""
        val c = source[pos + 1]
        // A letter name runs to the first non-letter, so "\alpha2" gives "alpha"; isLetter also
        // accepts non-ASCII letters.
        if (c.isLetter()) {
            var e = pos + 1
            while (e < len && source[e].isLetter()) e++
            return source.substring(pos + 1, e)
        }
        // Any other single character is the whole name, including a second backslash: "\\" yields
        // a one-character name that parseList treats as a row break inside a cell.
        return c.toString() // a symbol command: \\ \{ \% \, and so on
    }

    /**
     * Must run while pos is still on the backslash readCommand saw; it skips the backslash plus
     * the name's length, or only the backslash for an empty name.
     */
    private fun consumeCommand(name: String) {
        if (pos >= len || source[pos] != '\\') return
        // Either kind of one-character name covers one source character, so "\," moves pos by 2
        // and "\alpha" by 6.
        val nameLen = if (name.length == 1 && !name[0].isLetter()) 1 else name.length
        pos += 1 + nameLen
    }

    /**
     * Depth-cap fallback that copies a group without parsing, counting nested braces so "{a{b}c}"
     * yields "a{b}c". Escapes are not special here, so "\}" closes a level; without a closing
     * brace it takes the rest of the input, and off a '{' it returns "" with pos unchanged.
     */
    private fun readBalancedRaw(): String {
        // [pos] sits on '{'; returns the verbatim content and eats the balanced '}'
        if (pos >= len || source[pos] != '{') return ""
        pos++
        val sb = StringBuilder()
        var d = 1
        while (pos < len) {
            val c = source[pos]
            if (c == '{') d++
            if (c == '}') {
                d--
                if (d == 0) {
                    pos++
                    break
                }
            }
            sb.append(c)
            pos++
        }
        return sb.toString()
    }

    /** A braced group's raw TeX text, or one un-braced token (command or char). */
    private fun readRawGroup(): String {
        skipWs()
        if (pos >= len) return ""
        return if (source[pos] == '{') {
            // \text and its kin take the group's text verbatim, stripping only the outer braces
            pos++
            val sb = StringBuilder()
            var d = 1
            while (pos < len) {
                val c = source[pos]
                // A backslash is judged together with the next character; a backslash that is the
                // last input character falls through and is copied like any other.
                if (c == '\\' && pos + 1 < len) {
                    val n = source[pos + 1]
                    when {
                        // The three spacing commands become one space: "a\,b" gives "a b".
                        n == ',' || n == ';' || n == ':' -> {
                            sb.append(' ')
                            pos += 2
                        }
                        // escaped special characters become the bare character
                        n == '%' || n == '&' || n == '#' || n == '$' || n == '_' || n == '{' || n == '}' || n == '\\' -> {
                            // Escaped braces are copied bare without changing d, so "{a\{b\}}"
                            // gives "a{b}"; an escaped backslash gives one backslash.
                            sb.append(n)
                            pos += 2
                        }
                        else -> {
                            // Any other command keeps its backslash and its letters are copied on
                            // later passes, so "\alpha" stays the literal text "\alpha".
                            sb.append(c)
                            pos++
                        }
                    }
                    continue
                }
                if (c == '{') {
                    d++
                    sb.append(c)
                    pos++
                    continue
                }
                // Inner closing braces are copied; only the one that brings d to zero is dropped,
                // and with no such brace the loop ends at the end of the input.
                if (c == '}') {
                    d--
                    pos++
                    if (d == 0) break
                    sb.append(c)
                    continue
                }
                sb.append(c)
                pos++
            }
            sb.toString()
        } else if (source[pos] == '\\') {
            // An un-braced command comes back with its backslash, as "\alpha"; a lone trailing
            // backslash is consumed and yields "".
            val name = readCommand()
            consumeCommand(name)
            if (name.isEmpty()) "" else "\\$name"
        } else {
            // Any other single character is returned as itself, so "\text x" gives "x".
            val c = source[pos]
            pos++
            c.toString()
        }
    }

    /**
     * Reads the delimiter after \left or \right and maps it through DELIMITERS, looking commands
     * up as backslash plus name. The end of the input gives ".", as does a command missing from
     * the table such as "\left\foo"; a plain character missing from the table is kept, so "\left/"
     * gives "/".
     */
    private fun readDelimiter(): String {
        skipWs()
        if (pos >= len) return "."
        if (source[pos] == '\\') {
            val name = readCommand()
            consumeCommand(name)
            return DELIMITERS["\\$name"] ?: "."
        }
        val c = source[pos]
        pos++
        return DELIMITERS[c.toString()] ?: c.toString()
    }

    // ---------------------------------------------------------------- grammar
    private fun parseList(stop: Stop): List<MathNode> {
        val out = ArrayList<MathNode>()
        // Counts passes of this call only; nested calls keep their own count, so MAX_TOKENS bounds
        // one level rather than the whole parse.
        var guard = 0
        while (pos < len) {
            if (guard++ > MAX_TOKENS) break
            skipWs()
            if (pos >= len) break
            val c = source[pos]

            when {
                // Eating the brace in the GROUP list itself lets every caller resume right after
                // the group without checking for it.
                c == '}' -> { // a '}' closes the current group
                    if (stop == Stop.GROUP) {
                        pos++
                        break
                    }
                    pos++ // stray close braces inside a formula are simply skipped
                    continue
                }
                // Left at pos for parseSqrt, which steps over it after the index.
                c == ']' && stop == Stop.BRACKET -> break
                // Left for parseEnvironment, which steps over it and starts the next cell.
                c == '&' && stop == Stop.CELL -> break
                c == '&' -> { // outside a cell, '&' is kept as a plain glyph
                    pos++
                    out.add(MathSymbol("&", MathFontFace.MAIN_REGULAR, AtomKind.ORD))
                    continue
                }
                c == '\\' -> {
                    val name = readCommand()
                    // Only a backslash at the very end of the input gives an empty name; stepping
                    // over it ends the loop.
                    if (name.isEmpty()) { pos++; continue }
                    // Not consumed: parseDelimited checks for \right itself and then reads the
                    // closing delimiter.
                    if (name == "right" && stop == Stop.RIGHT) break
                    // Inside a brace group \end is no terminator; it reaches parseCommand, which
                    // has no entry for it and yields the text "\end".
                    if (name == "end" && (stop == Stop.CELL || stop == Stop.TOP)) break
                    // Outside a cell a "\\" takes the generic path to parseCommand like any other
                    // command.
                    if (name == "\\" && stop == Stop.CELL) break
                    if (name == "choose" || name == "atop" || name == "over") {
                        consumeCommand(name)
                        // At the cap the command is kept as its own text and the list goes on with
                        // no fraction.
                        if (depth >= MAX_PARSE_DEPTH) {
                            out.add(MathText("\\$name", MathFontFace.MAIN_REGULAR))
                            continue
                        }
                        // infix fraction: the REST of the list becomes the denominator
                        depth++
                        val denom = MathRow(parseList(stop))
                        depth--
                        val numer = MathRow(out.toList())
                        out.clear()
                        val frac = MathFraction(numer, denom, hasBar = name == "over")
                        // Only \over draws the rule; \choose also wraps the barless fraction in
                        // parentheses, and \atop leaves it bare.
                        out.add(if (name == "choose") MathDelimited("(", ")", frac) else frac)
                        // The nested call already reached this list's terminator, so nothing is
                        // left to collect here.
                        break
                    }
                    // Only a MathBigOp that is the last node changes, as in "\sum\limits_{i}";
                    // once scripts are attached the last node is a MathScripts, so "\sum_i\limits"
                    // changes nothing.
                    if (name == "limits" || name == "nolimits") {
                        consumeCommand(name)
                        val back = out.lastOrNull()
                        // copy makes a new operator, so the shared instance in BIG_OPS keeps its
                        // default.
                        if (back is MathBigOp) out[out.size - 1] = back.copy(limitsInDisplay = name == "limits")
                        continue
                    }
                    consumeCommand(name)
                    // parseCommand may read further input for the command's arguments.
                    out.add(parseCommand(name))
                }
                // The script argument is read first and then applied to the node before it;
                // "x_i^2" merges into one MathScripts holding both scripts.
                c == '^' || c == '_' -> {
                    pos++
                    val arg = parseArgument()
                    // With nothing before, as with "^2" at the start of a group, the base is an
                    // empty row.
                    val base = out.removeLastOrNull() ?: MathRow(emptyList())
                    out.add(attachScript(base, if (c == '^') arg else null, if (c == '_') arg else null))
                }
                c == '\'' -> {
                    // A run of quotes becomes that many prime glyphs in one superscript row: "f''"
                    // gives f with two primes, and a following "^2" merges into the same
                    // superscript.
                    var count = 0
                    while (pos < len && source[pos] == '\'') {
                        pos++
                        count++
                    }
                    val primes = List(count) { MathSymbol("\u2032", MathFontFace.MAIN_REGULAR, AtomKind.ORD) }
                    val base = out.removeLastOrNull() ?: MathRow(emptyList())
                    out.add(attachScript(base, MathRow(primes), null))
                }
                c == '{' -> {
                    // At the cap the group's source is kept as literal text.
                    if (depth >= MAX_PARSE_DEPTH) {
                        out.add(MathText(readBalancedRaw(), MathFontFace.MAIN_REGULAR))
                    } else {
                        // The brace is eaten here and the GROUP list eats its partner; the group
                        // stays one MathRow node, so "{ab}^2" scripts the whole row.
                        pos++
                        depth++
                        val inner = parseList(Stop.GROUP)
                        depth--
                        out.add(MathRow(inner))
                    }
                }
                // A tilde becomes a space of the same width SPACES gives "\space".
                c == '~' -> {
                    pos++
                    out.add(MathSpace(0.3333f))
                }
                else -> {
                    // Any other character, brackets and non-ASCII ones included, becomes an atom
                    // through charNode.
                    pos++
                    out.add(charNode(c))
                }
            }
        }
        return out
    }

    /** Attaches a sup/sub to [base], merging with scripts it already carries. */
    private fun attachScript(base: MathNode, sup: MathNode?, sub: MathNode?): MathNode {
        // Earlier scripts come first: "x^a^b" gives one superscript row holding a then b, and
        // "x^a_b" fills the empty subscript slot.
        if (base is MathScripts) {
            val superscript = mergeNodes(base.superscript, sup)
            val subscript = mergeNodes(base.subscript, sub)
            return base.copy(superscript = superscript, subscript = subscript)
        }
        return MathScripts(base, sup, sub)
    }

    /**
     * Either side may be null; two present nodes become a row in the order given.
     */
    private fun mergeNodes(a: MathNode?, b: MathNode?): MathNode? {
        if (a == null) return b
        if (b == null) return a
        return MathRow(listOf(a, b))
    }

    /** A single formula character as an atom, by its TeX class. */
    private fun charNode(c: Char): MathNode = when {
        // Only ASCII letters are italic; other letters fall to the default upright ORD case.
        c in 'a'..'z' || c in 'A'..'Z' -> MathSymbol(c.toString(), MathFontFace.MATH_ITALIC, AtomKind.ORD)
        c in '0'..'9' -> MathSymbol(c.toString(), MathFontFace.MAIN_REGULAR, AtomKind.ORD)
        c == '+' -> MathSymbol("+", MathFontFace.MAIN_REGULAR, AtomKind.BIN)
        c == '-' -> MathSymbol("\u2212", MathFontFace.MAIN_REGULAR, AtomKind.BIN) // a minus sign, not a hyphen
        c == '*' -> MathSymbol("\u2217", MathFontFace.MAIN_REGULAR, AtomKind.BIN)
        c == '=' -> MathSymbol("=", MathFontFace.MAIN_REGULAR, AtomKind.REL)
        c == '<' -> MathSymbol("<", MathFontFace.MAIN_REGULAR, AtomKind.REL)
        c == '>' -> MathSymbol(">", MathFontFace.MAIN_REGULAR, AtomKind.REL)
        c == ':' -> MathSymbol(":", MathFontFace.MAIN_REGULAR, AtomKind.REL)
        c == ',' -> MathSymbol(",", MathFontFace.MAIN_REGULAR, AtomKind.PUNCT)
        c == ';' -> MathSymbol(";", MathFontFace.MAIN_REGULAR, AtomKind.PUNCT)
        c == '(' -> MathSymbol("(", MathFontFace.MAIN_REGULAR, AtomKind.OPEN)
        c == ')' -> MathSymbol(")", MathFontFace.MAIN_REGULAR, AtomKind.CLOSE)
        c == '[' -> MathSymbol("[", MathFontFace.MAIN_REGULAR, AtomKind.OPEN)
        c == ']' -> MathSymbol("]", MathFontFace.MAIN_REGULAR, AtomKind.CLOSE)
        // '!' and '?' take the CLOSE class, like ')'.
        c == '!' -> MathSymbol("!", MathFontFace.MAIN_REGULAR, AtomKind.CLOSE)
        c == '?' -> MathSymbol("?", MathFontFace.MAIN_REGULAR, AtomKind.CLOSE)
        // The bar character gets the same glyph as \mid and \vert.
        c == '|' -> MathSymbol("\u2223", MathFontFace.MAIN_REGULAR, AtomKind.ORD)
        // Reached only through parseArgument, since parseList handles '~' before calling charNode.
        c == '~' -> MathSpace(0.3333f)
        // These two precomposed characters are rebuilt as negated relations, the same nodes that
        // \neq and \notin produce.
        c == '\u2260' -> MathNegation(MathSymbol("=", MathFontFace.MAIN_REGULAR, AtomKind.REL))
        c == '\u2209' -> MathNegation(MathSymbol("\u2208", MathFontFace.MAIN_REGULAR, AtomKind.REL))
        c == '\u00A9' -> MathText("\u00A9", MathFontFace.SYSTEM_SERIF)
        else -> MathSymbol(c.toString(), MathFontFace.MAIN_REGULAR, AtomKind.ORD)
    }

    /** A command argument: one token, or a brace group. */
    private fun parseArgument(): MathNode {
        // At the end of the input a missing argument is an empty row, so a trailing "\frac" gets
        // two empty rows.
        skipWs()
        if (pos >= len) return MathRow(emptyList())
        val c = source[pos]
        return when {
            c == '{' -> {
                // At the cap the group is kept as literal source text.
                if (depth >= MAX_PARSE_DEPTH) {
                    MathText(readBalancedRaw(), MathFontFace.MAIN_REGULAR)
                } else {
                    pos++
                    depth++
                    val inner = parseList(Stop.GROUP)
                    depth--
                    MathRow(inner)
                }
            }
            // A bare command argument such as "\sqrt\alpha" is parsed in full, with depth raised
            // since parseCommand can itself nest.
            c == '\\' -> {
                val name = readCommand()
                // A lone trailing backslash is eaten and gives an empty argument.
                if (name.isEmpty()) {
                    pos++
                    MathRow(emptyList())
                } else {
                    consumeCommand(name)
                    if (depth >= MAX_PARSE_DEPTH) {
                        MathText("\\$name", MathFontFace.MAIN_REGULAR)
                    } else {
                        depth++
                        val result = parseCommand(name)
                        depth--
                        result
                    }
                }
            }
            // A '}' is left in place so the enclosing group still closes: in "{\frac a}" the
            // denominator is empty and the group's parseList eats the brace.
            c == '}' -> MathRow(emptyList())
            else -> {
                // Only one character is taken, so "\frac12" has numerator 1 and denominator 2.
                pos++
                charNode(c)
            }
        }
    }

    /**
     * Tables are tried in a fixed order and the first holding the name decides; only after all of
     * them miss does the when handle structured commands, and any other name becomes its own text.
     */
    private fun parseCommand(name: String): MathNode {
        // greek letters: lowercase italic, uppercase upright (the TeX convention)
        GREEK[name]?.let { (glyph, face) -> return MathSymbol(glyph, face, AtomKind.ORD) }
        SPACES[name]?.let { return MathSpace(it) }
        SYMBOLS[name]?.let { (glyph, face, kind) -> return MathSymbol(glyph, face, kind) }
        BIG_OPS[name]?.let { return it }
        OPERATOR_NAMES[name]?.let { (text, lim) -> return MathOperatorName(text, lim) }
        // The base is read after the lookup, from the input after the command, so "\hat x" puts a
        // GLYPH accent on x.
        ACCENTS[name]?.let { (kind, glyph) -> return MathAccent(kind, glyph, parseArgument()) }
        FONT_COMMANDS[name]?.let { face -> return MathStyled(face, parseArgument()) }
        // Text commands take their group literally, so "\text{x^2}" shows the characters x, ^ and
        // 2 rather than a superscript.
        TEXT_COMMANDS[name]?.let { face -> return MathText(readRawGroup(), face) }
        // Kotlin evaluates call arguments left to right, so in "\frac ab" the first parseArgument
        // reads the numerator a; the binom forms are barless fractions in parentheses, the d and t
        // forms force a style, and \cfrac also passes extraGapEm 0.1.
        return when (name) {
            "frac" -> MathFraction(parseArgument(), parseArgument())
            "dfrac" -> MathFraction(parseArgument(), parseArgument(), forcedStyle = MathStyle.DISPLAY)
            "tfrac" -> MathFraction(parseArgument(), parseArgument(), forcedStyle = MathStyle.TEXT)
            "cfrac" -> MathFraction(parseArgument(), parseArgument(), forcedStyle = MathStyle.DISPLAY, extraGapEm = 0.1f)
            "genfrac" -> parseGenfrac()
            "binom" -> MathDelimited("(", ")", MathFraction(parseArgument(), parseArgument(), hasBar = false))
            "dbinom" -> MathDelimited("(", ")", MathFraction(parseArgument(), parseArgument(), hasBar = false, forcedStyle = MathStyle.DISPLAY))
            "tbinom" -> MathDelimited("(", ")", MathFraction(parseArgument(), parseArgument(), hasBar = false, forcedStyle = MathStyle.TEXT))
            "sqrt" -> parseSqrt()
            "left" -> parseDelimited()
            "begin" -> parseEnvironment()
            "displaystyle" -> MathStyleSwitch(MathStyle.DISPLAY)
            "textstyle" -> MathStyleSwitch(MathStyle.TEXT)
            "scriptstyle" -> MathStyleSwitch(MathStyle.SCRIPT)
            "scriptscriptstyle" -> MathStyleSwitch(MathStyle.SCRIPTSCRIPT)
            "not" -> MathNegation(parseArgument())
            "neq", "ne" -> MathNegation(MathSymbol("=", MathFontFace.MAIN_REGULAR, AtomKind.REL))
            "notin" -> MathNegation(MathSymbol("\u2208", MathFontFace.MAIN_REGULAR, AtomKind.REL))
            "operatorname" -> {
                // The star must follow the name directly; it sets the same flag that
                // OPERATOR_NAMES sets true for lim, max and the like.
                val star = pos < len && source[pos] == '*'
                if (star) pos++
                MathOperatorName(readRawGroup(), star)
            }
            "copyright" -> MathText("\u00A9", MathFontFace.SYSTEM_SERIF)
            "hspace" -> MathSpace(parseDimensionEm(readRawGroup()))
            "kern" -> {
                // Unbraced, as in "\kern3pt", the number and its two-letter unit are read.
                skipWs()
                // "\kern3pt" matches "3pt" here and pos moves past it; "\kern{2em}" has no match
                // at the brace, so the braced form goes through readRawGroup. The unit takes at
                // most two letters, so "3ptx" leaves the x for the list.
                val dimension = UNBRACED_DIMENSION.matchAt(source, pos)?.value
                pos += dimension?.length ?: 0
                // Either way the text ends in parseDimensionEm, so "3pt" gives a space of 0.3.
                MathSpace(parseDimensionEm(dimension ?: readRawGroup()))
            }
            "textbackslash" -> MathText("\\", MathFontFace.MAIN_REGULAR)
            // unknown commands degrade to their own name as plain text
            else -> MathText("\\$name", MathFontFace.MAIN_REGULAR)
        }
    }

    /**
     * Reads "\sqrt[n]{x}"; the optional index opens only on a '[' after optional whitespace.
     */
    private fun parseSqrt(): MathNode {
        skipWs()
        var index: MathNode? = null
        if (pos < len && source[pos] == '[') {
            pos++
            if (depth < MAX_PARSE_DEPTH) {
                depth++
                index = MathRow(parseList(Stop.BRACKET))
                depth--
            }
            skipWs()
            // Eats the ']' the BRACKET list stopped at; if the input ended first there is none.
            if (pos < len && source[pos] == ']') pos++
        }
        // The radicand is the next argument: "\sqrt[3]{x}" gives index row [3] and body row [x].
        return MathSqrt(index, parseArgument())
    }

    /**
     * Reads six groups in order: open and close delimiters, bar thickness and size literally, then
     * numerator and denominator parsed. "\genfrac(){0pt}{}{n}{k}" gives parentheses around a
     * barless n over k with no forced style.
     */
    private fun parseGenfrac(): MathNode {
        val openDelim = delimiterGlyph(readRawGroup())
        val closeDelim = delimiterGlyph(readRawGroup())
        val barText = readRawGroup().trim()
        val sizeText = readRawGroup().trim()
        val numer = parseArgument()
        val denom = parseArgument()
        // Only the single digits 0 to 3 force a style; an empty or other size leaves it null.
        val style = when (sizeText) {
            "0" -> MathStyle.DISPLAY
            "1" -> MathStyle.TEXT
            "2" -> MathStyle.SCRIPT
            "3" -> MathStyle.SCRIPTSCRIPT
            else -> null
        }
        // The rule is drawn unless the bar thickness is a zero such as "0pt"; "0.5pt" and an empty
        // bar draw it.
        val frac = MathFraction(numer, denom, hasBar = !barText.startsWith("0") || parseDimensionEm(barText) != 0f, forcedStyle = style)
        // With no delimiter on either side the bare fraction is returned; with one side, the other
        // becomes ".".
        if (openDelim == null && closeDelim == null) return frac
        return MathDelimited(openDelim ?: ".", closeDelim ?: ".", frac)
    }

    /**
     * Empty text means no delimiter; known text maps through DELIMITERS, whose keys keep the
     * backslash, so "\langle" from readRawGroup matches directly; unknown text passes through
     * unchanged.
     */
    private fun delimiterGlyph(raw: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        if (text == ".") return "."
        return DELIMITERS[text] ?: text
    }

    /**
     * Runs after \left was consumed: reads the opening delimiter, parses the body with RIGHT, then
     * reads the closing delimiter if \right follows.
     */
    private fun parseDelimited(): MathNode {
        val open = readDelimiter()
        // At the cap the body is empty and the source after the opening delimiter is left for the
        // calling list.
        val inner = if (depth >= MAX_PARSE_DEPTH) {
            MathRow(emptyList())
        } else {
            depth++
            val nodes = parseList(Stop.RIGHT)
            depth--
            MathRow(nodes)
        }
        skipWs()
        var close = "."
        // Only \right closes it, and any other command is left unconsumed; otherwise the close is
        // ".". "\left( x \right]" gives open "(" and close "]".
        if (pos < len && source[pos] == '\\') {
            val name = readCommand()
            if (name == "right") {
                consumeCommand("right")
                close = readDelimiter()
            }
        }
        return MathDelimited(open, close, inner)
    }

    /**
     * Runs after \begin: reads the environment name and, for arrays, the column spec, then fills
     * rows of cells, each a MathRow parsed with CELL, until \end or the end of the input.
     */
    private fun parseEnvironment(): MathNode {
        val name = readRawGroup().trim()
        var arrayCols: List<Char> = emptyList()
        if (name == "array" || name == "array*") {
            val spec = readRawGroup()
            // Only l, r and c are kept, so "{|c|l}" gives c and l.
            arrayCols = spec.filter { it == 'l' || it == 'r' || it == 'c' }.toList()
        }
        // Unknown names fall back to the plain MATRIX kind.
        val kind = ENVIRONMENTS[name] ?: MatrixKind.MATRIX
        val rows = ArrayList<List<MathNode>>()
        // hlines[k] marks a \hline met after k rows were closed, that is above row k; the entry at
        // the row count lies below the last row.
        val hlines = ArrayList<Boolean>()
        var current = ArrayList<MathNode>()
        // Rises with every rows.add, so it equals rows.size.
        var row = 0
        // Pads with false up to and including index, so the returned hlines holds at least one
        // entry more than there are rows.
        fun ensureHline(index: Int) {
            while (hlines.size <= index) hlines.add(false)
        }
        var guard = 0
        while (pos < len) {
            if (guard++ > MAX_TOKENS) break
            skipWs()
            if (pos >= len) break
            val c = source[pos]
            // \end and \hline count only where a cell would start; in the middle of a cell \hline
            // goes through parseCommand and becomes its own text. "\begin{array}{c}\hline a \\ b
            // \\ \hline\end{array}" gives rows [a] and [b] with hlines [true, false, true].
            if (c == '\\') {
                val cmd = readCommand()
                if (cmd == "end") {
                    consumeCommand("end")
                    skipWs()
                    // The name after \end is read and dropped without comparing it to the \begin
                    // name.
                    if (pos < len && source[pos] == '{') readRawGroup() // the environment name
                    // A trailing "\\" before \end adds no empty row, but an environment with no
                    // cells still yields one empty row.
                    if (current.isNotEmpty() || rows.isEmpty()) {
                        rows.add(current)
                        row++
                    }
                    ensureHline(row)
                    return MathMatrix(kind, rows, arrayCols, hlines)
                }
                if (cmd == "hline") {
                    consumeCommand("hline")
                    ensureHline(row)
                    hlines[row] = true
                    // Nothing is parsed on this pass; the next pass starts a cell.
                    continue
                }
            }
            // At the cap no cell content is parsed and the cell is empty.
            val cell = if (depth >= MAX_PARSE_DEPTH) {
                emptyList()
            } else {
                depth++
                val parsed = parseList(Stop.CELL)
                depth--
                parsed
            }
            current.add(MathRow(cell))
            skipWs()
            if (pos >= len) break
            // readCommand leaves pos alone, so only the branch that wants the command consumes it.
            val sep = if (source[pos] == '\\') readCommand() else ""
            when {
                // '&' is tested on the character itself, since sep is "" whenever pos is not on a
                // backslash.
                source[pos] == '&' -> pos++ // next cell
                sep == "\\" -> {
                    consumeCommand("\\")
                    rows.add(current)
                    row++
                    current = ArrayList()
                }
                sep == "end" -> {} // the next pass closes the environment
                else -> pos++ // unknown separator: step over it
            }
        }
        // unclosed environment: keep what was parsed
        if (current.isNotEmpty() || rows.isEmpty()) {
            rows.add(current)
            row++
        }
        ensureHline(row)
        return MathMatrix(kind, rows, arrayCols, hlines)
    }

    /** A TeX dimension as an em multiple (approximate). */
    private fun parseDimensionEm(raw: String): Float {
        // The leading run of digits, '.' and '-' is the number, and the unit is judged by how the
        // whole text ends: "3pt" gives 0.3, "1.5ex" 0.645, "18mu" 1, and "2em" and a bare "2" both
        // 2. Empty text or a number that does not parse, as in "em" or "1.2.3", gives 0.
        val t = raw.trim()
        if (t.isEmpty()) return 0f
        var split = t.length
        for (i in t.indices) {
            // A leading '+' ends the number at once, so "+2em" gives 0.
            if (!(t[i].isDigit() || t[i] == '.' || t[i] == '-')) {
                split = i
                break
            }
        }
        val number = t.substring(0, split).toFloatOrNull() ?: return 0f
        return when {
            t.endsWith("em") -> number
            t.endsWith("ex") -> number * 0.43f
            t.endsWith("pt") -> number / 10f
            t.endsWith("mu") -> number / 18f
            else -> number
        }
    }

    companion object {
        /**
         * Public, unlike MAX_TOKENS; it bounds how deep groups, command arguments, delimited
         * bodies, cells, root indexes and infix denominators nest before the fallbacks apply.
         */
        const val MAX_PARSE_DEPTH = 64
        /**
         * Limit on passes per parseList or parseEnvironment call.
         */
        private const val MAX_TOKENS = 200_000
        /** A \kern size without braces: a number and its two-letter unit, as in "3pt". */
        private val UNBRACED_DIMENSION = Regex("-?[0-9.]+[a-z]{0,2}")

        /**
         * Each call builds a new parser, so pos and depth start at zero and nothing carries over
         * between calls. "x^2" parses to a row holding one MathScripts with base x and superscript
         * 2.
         */
        fun parse(tex: String, display: Boolean = false): MathNode {
            return TexParser(tex, display).parseDoc()
        }

        // ------------------------------------------------------------- tables
        private data class SymbolSpec(
            val text: String,
            val face: MathFontFace = MathFontFace.MAIN_REGULAR,
            val kind: AtomKind = AtomKind.ORD,
        )

        /**
         * This helper and the four after it each store one SymbolSpec under the command name with
         * a fixed atom class; a later call for the same name replaces the entry.
         */
        private fun relSymbol(map: MutableMap<String, SymbolSpec>, name: String, glyph: String, face: MathFontFace = MathFontFace.MAIN_REGULAR) {
            map[name] = SymbolSpec(glyph, face, AtomKind.REL)
        }

        private fun binSymbol(map: MutableMap<String, SymbolSpec>, name: String, glyph: String, face: MathFontFace = MathFontFace.MAIN_REGULAR) {
            map[name] = SymbolSpec(glyph, face, AtomKind.BIN)
        }

        private fun ordSymbol(map: MutableMap<String, SymbolSpec>, name: String, glyph: String, face: MathFontFace = MathFontFace.MAIN_REGULAR) {
            map[name] = SymbolSpec(glyph, face, AtomKind.ORD)
        }

        private fun openSymbol(map: MutableMap<String, SymbolSpec>, name: String, glyph: String, face: MathFontFace = MathFontFace.MAIN_REGULAR) {
            map[name] = SymbolSpec(glyph, face, AtomKind.OPEN)
        }

        private fun closeSymbol(map: MutableMap<String, SymbolSpec>, name: String, glyph: String, face: MathFontFace = MathFontFace.MAIN_REGULAR) {
            map[name] = SymbolSpec(glyph, face, AtomKind.CLOSE)
        }

        /**
         * Keys are command names without the backslash; one-character keys such as "%", "|" and
         * "{" come from "\%", "\|" and "\{", since readCommand returns that single character. The
         * stored class becomes the MathSymbol's, so one glyph can differ by command: "\mid" is a
         * relation here while "\vert" is ordinary.
         */
        private val SYMBOLS: Map<String, SymbolSpec> = buildMap {
            // relations
            relSymbol(this, "le", "\u2264")
            relSymbol(this, "leq", "\u2264")
            relSymbol(this, "ge", "\u2265")
            relSymbol(this, "geq", "\u2265")
            relSymbol(this, "approx", "\u2248")
            relSymbol(this, "equiv", "\u2261")
            relSymbol(this, "sim", "\u223C")
            relSymbol(this, "simeq", "\u2243")
            relSymbol(this, "cong", "\u2245")
            relSymbol(this, "propto", "\u221D")
            relSymbol(this, "ll", "\u226A")
            relSymbol(this, "gg", "\u226B")
            relSymbol(this, "subset", "\u2282")
            relSymbol(this, "supset", "\u2283")
            relSymbol(this, "subseteq", "\u2286")
            relSymbol(this, "supseteq", "\u2287")
            relSymbol(this, "in", "\u2208")
            relSymbol(this, "ni", "\u220B")
            relSymbol(this, "mid", "\u2223")
            relSymbol(this, "parallel", "\u2225")
            relSymbol(this, "perp", "\u22A5")
            relSymbol(this, "to", "\u2192")
            relSymbol(this, "rightarrow", "\u2192")
            relSymbol(this, "leftarrow", "\u2190")
            relSymbol(this, "leftrightarrow", "\u2194")
            relSymbol(this, "Rightarrow", "\u21D2")
            relSymbol(this, "Leftarrow", "\u21D0")
            relSymbol(this, "Leftrightarrow", "\u21D4")
            relSymbol(this, "mapsto", "\u21A6")
            relSymbol(this, "implies", "\u21D2")
            relSymbol(this, "iff", "\u21D4")
            relSymbol(this, "uparrow", "\u2191")
            relSymbol(this, "downarrow", "\u2193")
            relSymbol(this, "updownarrow", "\u2195")
            relSymbol(this, "longrightarrow", "\u27F6")
            relSymbol(this, "longleftarrow", "\u27F5")
            relSymbol(this, "Longrightarrow", "\u27F9")
            relSymbol(this, "Longleftrightarrow", "\u27FA")
            relSymbol(this, "colon", ":")
            // binary operators
            binSymbol(this, "pm", "\u00B1")
            binSymbol(this, "mp", "\u2213")
            binSymbol(this, "times", "\u00D7")
            binSymbol(this, "div", "\u00F7")
            binSymbol(this, "cdot", "\u22C5")
            binSymbol(this, "ast", "\u2217")
            binSymbol(this, "star", "\u22C6")
            binSymbol(this, "circ", "\u2218")
            binSymbol(this, "bullet", "\u2219")
            binSymbol(this, "oplus", "\u2295")
            binSymbol(this, "otimes", "\u2297")
            binSymbol(this, "odot", "\u2299")
            binSymbol(this, "cup", "\u222A")
            binSymbol(this, "cap", "\u2229")
            binSymbol(this, "setminus", "\u2216")
            binSymbol(this, "land", "\u2227")
            binSymbol(this, "wedge", "\u2227")
            binSymbol(this, "lor", "\u2228")
            binSymbol(this, "vee", "\u2228")
            binSymbol(this, "uplus", "\u228E")
            // misc symbols
            ordSymbol(this, "infty", "\u221E")
            ordSymbol(this, "partial", "\u2202")
            ordSymbol(this, "nabla", "\u2207")
            ordSymbol(this, "hbar", "\u210F")
            ordSymbol(this, "ell", "\u2113")
            ordSymbol(this, "Re", "\u211C")
            ordSymbol(this, "Im", "\u2111")
            ordSymbol(this, "aleph", "\u2135")
            ordSymbol(this, "angle", "\u2220")
            ordSymbol(this, "triangle", "\u25B3")
            ordSymbol(this, "square", "\u25A1", MathFontFace.AMS)
            ordSymbol(this, "dots", "\u2026")
            ordSymbol(this, "ldots", "\u2026")
            ordSymbol(this, "cdots", "\u22EF")
            ordSymbol(this, "vdots", "\u22EE")
            ordSymbol(this, "ddots", "\u22F1")
            ordSymbol(this, "prime", "\u2032")
            ordSymbol(this, "degree", "\u00B0")
            ordSymbol(this, "S", "\u00A7")
            ordSymbol(this, "P", "\u00B6")
            ordSymbol(this, "forall", "\u2200")
            ordSymbol(this, "exists", "\u2203")
            ordSymbol(this, "nexists", "\u2204", MathFontFace.AMS)
            ordSymbol(this, "emptyset", "\u2205")
            ordSymbol(this, "varnothing", "\u2205")
            ordSymbol(this, "neg", "\u00AC")
            ordSymbol(this, "lnot", "\u00AC")
            ordSymbol(this, "top", "\u22A4")
            ordSymbol(this, "bot", "\u22A5")
            ordSymbol(this, "checkmark", "\u2713", MathFontFace.AMS)
            ordSymbol(this, "blacksquare", "\u25A0", MathFontFace.AMS)
            // escaped symbols
            ordSymbol(this, "%", "%")
            ordSymbol(this, "&", "&")
            ordSymbol(this, "_", "_")
            ordSymbol(this, "$", "$")
            ordSymbol(this, "#", "#")
            ordSymbol(this, "backslash", "\\")
            ordSymbol(this, "|", "\u2225")
            ordSymbol(this, "Vert", "\u2225")
            ordSymbol(this, "vert", "\u2223")
            ordSymbol(this, "lvert", "\u2223")
            ordSymbol(this, "rvert", "\u2223")
            ordSymbol(this, "lVert", "\u2225")
            ordSymbol(this, "rVert", "\u2225")
            // delimiter commands carry their own atom class
            openSymbol(this, "{", "{")
            closeSymbol(this, "}", "}")
            openSymbol(this, "langle", "\u27E8")
            closeSymbol(this, "rangle", "\u27E9")
            openSymbol(this, "lfloor", "\u230A")
            closeSymbol(this, "rfloor", "\u230B")
            openSymbol(this, "lceil", "\u2308")
            closeSymbol(this, "rceil", "\u2309")
        }

        /**
         * Widths in em as given to MathSpace; the one-character keys come from "\,", "\:", "\;",
         * "\!" and "\ ", and "\!" and \negthinspace are negative.
         */
        private val SPACES: Map<String, Float> = mapOf(
            "," to 0.1667f,
            ":" to 0.2222f,
            ";" to 0.2778f,
            "!" to -0.1667f,
            " " to 0.3333f,
            "enspace" to 0.5f,
            "thinspace" to 0.1667f,
            "medspace" to 0.2222f,
            "thickspace" to 0.2778f,
            "negthinspace" to -0.1667f,
            "nobreakspace" to 0.3333f,
            "space" to 0.3333f,
            "quad" to 1f,
            "qquad" to 2f,
        )

        /**
         * parseCommand returns these shared instances as they are, and \limits or \nolimits
         * replaces the list entry with a copy; summation-style operators default to
         * limitsInDisplay true, the integrals to false.
         */
        private val BIG_OPS: Map<String, MathBigOp> = mapOf(
            "sum" to MathBigOp("\u2211", limitsInDisplay = true),
            "prod" to MathBigOp("\u220F", limitsInDisplay = true),
            "coprod" to MathBigOp("\u2210", limitsInDisplay = true),
            "int" to MathBigOp("\u222B", limitsInDisplay = false),
            "iint" to MathBigOp("\u222C", limitsInDisplay = false),
            "iiint" to MathBigOp("\u222D", limitsInDisplay = false),
            "oint" to MathBigOp("\u222E", limitsInDisplay = false),
            "bigcup" to MathBigOp("\u22C3", limitsInDisplay = true),
            "bigcap" to MathBigOp("\u22C2", limitsInDisplay = true),
            "bigoplus" to MathBigOp("\u2A01", limitsInDisplay = true),
            "bigotimes" to MathBigOp("\u2A02", limitsInDisplay = true),
            "bigvee" to MathBigOp("\u22C1", limitsInDisplay = true),
            "bigwedge" to MathBigOp("\u22C0", limitsInDisplay = true),
            "bigsqcup" to MathBigOp("\u2A06", limitsInDisplay = true),
            "bigodot" to MathBigOp("\u2A00", limitsInDisplay = true),
            "biguplus" to MathBigOp("\u2A04", limitsInDisplay = true),
        )

        /**
         * The first value is the text shown and may differ from the name, as "limsup" gives "lim
         * sup"; the second is the flag passed to MathOperatorName, also set by \operatorname*.
         */
        private val OPERATOR_NAMES: Map<String, Pair<String, Boolean>> = mapOf(
            "lim" to ("lim" to true),
            "limsup" to ("lim sup" to true),
            "liminf" to ("lim inf" to true),
            "max" to ("max" to true),
            "min" to ("min" to true),
            "sup" to ("sup" to true),
            "inf" to ("inf" to true),
            "det" to ("det" to true),
            "gcd" to ("gcd" to true),
            "Pr" to ("Pr" to true),
            "arg" to ("arg" to false),
            "deg" to ("deg" to false),
            "dim" to ("dim" to false),
            "exp" to ("exp" to false),
            "hom" to ("hom" to false),
            "ker" to ("ker" to false),
            "lg" to ("lg" to false),
            "ln" to ("ln" to false),
            "log" to ("log" to false),
            "sin" to ("sin" to false),
            "cos" to ("cos" to false),
            "tan" to ("tan" to false),
            "cot" to ("cot" to false),
            "sec" to ("sec" to false),
            "csc" to ("csc" to false),
            "arcsin" to ("arcsin" to false),
            "arccos" to ("arccos" to false),
            "arctan" to ("arctan" to false),
            "sinh" to ("sinh" to false),
            "cosh" to ("cosh" to false),
            "tanh" to ("tanh" to false),
        )

        /**
         * Each accent reads its base with parseArgument; the overline and underline kinds carry no
         * glyph, hence null.
         */
        private val ACCENTS: Map<String, Pair<AccentKind, String?>> = mapOf(
            "hat" to (AccentKind.GLYPH to "^"),
            "widehat" to (AccentKind.WIDE_GLYPH to "\u02C6"),
            "bar" to (AccentKind.GLYPH to "\u02C9"),
            "overline" to (AccentKind.OVERLINE to null),
            "underline" to (AccentKind.UNDERLINE to null),
            "tilde" to (AccentKind.GLYPH to "~"),
            "widetilde" to (AccentKind.WIDE_GLYPH to "\u02DC"),
            "vec" to (AccentKind.GLYPH to "\u20D7"),
            "dot" to (AccentKind.GLYPH to "\u02D9"),
            "ddot" to (AccentKind.GLYPH to "\u00A8"),
            "breve" to (AccentKind.GLYPH to "\u02D8"),
            "check" to (AccentKind.GLYPH to "\u02C7"),
            "acute" to (AccentKind.GLYPH to "\u02CA"),
            "grave" to (AccentKind.GLYPH to "\u02CB"),
            "mathring" to (AccentKind.GLYPH to "\u02DA"),
        )

        /**
         * These parse their argument as math and wrap it in MathStyled, unlike TEXT_COMMANDS.
         */
        private val FONT_COMMANDS: Map<String, MathFontFace> = mapOf(
            "mathrm" to MathFontFace.MAIN_REGULAR,
            "mathbf" to MathFontFace.MAIN_BOLD,
            "mathit" to MathFontFace.MAIN_ITALIC,
            "mathsf" to MathFontFace.SANS_REGULAR,
            "mathtt" to MathFontFace.TYPEWRITER,
            "mathbb" to MathFontFace.AMS,
            "mathcal" to MathFontFace.CALIGRAPHIC,
            "mathscr" to MathFontFace.SCRIPT,
            "mathfrak" to MathFontFace.FRAKTUR,
            "boldsymbol" to MathFontFace.MATH_BOLD_ITALIC,
            "bm" to MathFontFace.MATH_BOLD_ITALIC,
        )

        /**
         * These take their group as literal text through readRawGroup.
         */
        private val TEXT_COMMANDS: Map<String, MathFontFace> = mapOf(
            "text" to MathFontFace.MAIN_REGULAR,
            "textrm" to MathFontFace.MAIN_REGULAR,
            "textnormal" to MathFontFace.MAIN_REGULAR,
            "mbox" to MathFontFace.MAIN_REGULAR,
            "textbf" to MathFontFace.MAIN_BOLD,
            "textit" to MathFontFace.MAIN_ITALIC,
            "textsf" to MathFontFace.SANS_REGULAR,
            "texttt" to MathFontFace.TYPEWRITER,
        )

        /**
         * Keys are raw delimiter text: a single character for plain delimiters and backslash plus
         * name for commands, the form readDelimiter builds and readRawGroup returns; '<' and '>'
         * map to the same glyphs as \langle and \rangle.
         */
        private val DELIMITERS: Map<String, String> = mapOf(
            "(" to "(",
            ")" to ")",
            "[" to "[",
            "]" to "]",
            "|" to "\u2223",
            "." to ".",
            "<" to "\u27E8",
            ">" to "\u27E9",
            "\\{" to "{",
            "\\}" to "}",
            "\\|" to "\u2225",
            "\\lvert" to "\u2223",
            "\\rvert" to "\u2223",
            "\\lVert" to "\u2225",
            "\\rVert" to "\u2225",
            "\\vert" to "\u2223",
            "\\Vert" to "\u2225",
            "\\mid" to "\u2223",
            "\\langle" to "\u27E8",
            "\\rangle" to "\u27E9",
            "\\lfloor" to "\u230A",
            "\\rfloor" to "\u230B",
            "\\lceil" to "\u2308",
            "\\rceil" to "\u2309",
            "\\backslash" to "\\",
            "\\uparrow" to "\u2191",
            "\\downarrow" to "\u2193",
            "\\updownarrow" to "\u2195",
        )

        /**
         * Several names share a kind, as the three align forms do; only "array" and "array*" also
         * read a column spec.
         */
        private val ENVIRONMENTS: Map<String, MatrixKind> = mapOf(
            "matrix" to MatrixKind.MATRIX,
            "pmatrix" to MatrixKind.PMATRIX,
            "bmatrix" to MatrixKind.BMATRIX,
            "Bmatrix" to MatrixKind.BMATRIX_CURLY,
            "vmatrix" to MatrixKind.VMATRIX,
            "Vmatrix" to MatrixKind.VMATRIX_DOUBLE,
            "cases" to MatrixKind.CASES,
            "aligned" to MatrixKind.ALIGNED,
            "align" to MatrixKind.ALIGNED,
            "align*" to MatrixKind.ALIGNED,
            "gathered" to MatrixKind.GATHERED,
            "split" to MatrixKind.SPLIT,
            "array" to MatrixKind.ARRAY,
            "array*" to MatrixKind.ARRAY,
        )

        /**
         * Each value pairs a glyph with its face, and parseCommand makes every one an ORD atom;
         * varkappa alone among the lowercase entries uses the AMS face.
         */
        private val GREEK: Map<String, Pair<String, MathFontFace>> = buildMap {
            // lowercase: italic (the TeX math convention), epsilon/varepsilon kept apart
            fun lower(name: String, glyph: String) {
                put(name, glyph to MathFontFace.MATH_ITALIC)
            }
            lower("alpha", "\u03B1")
            lower("beta", "\u03B2")
            lower("gamma", "\u03B3")
            lower("delta", "\u03B4")
            lower("epsilon", "\u03F5")
            lower("varepsilon", "\u03B5")
            lower("zeta", "\u03B6")
            lower("eta", "\u03B7")
            lower("theta", "\u03B8")
            lower("vartheta", "\u03D1")
            lower("iota", "\u03B9")
            lower("kappa", "\u03BA")
            lower("lambda", "\u03BB")
            lower("mu", "\u03BC")
            lower("nu", "\u03BD")
            lower("xi", "\u03BE")
            lower("pi", "\u03C0")
            lower("varpi", "\u03D6")
            lower("rho", "\u03C1")
            lower("varrho", "\u03F1")
            lower("sigma", "\u03C3")
            lower("varsigma", "\u03C2")
            lower("tau", "\u03C4")
            lower("upsilon", "\u03C5")
            lower("phi", "\u03D5")
            lower("varphi", "\u03C6")
            lower("chi", "\u03C7")
            lower("psi", "\u03C8")
            lower("omega", "\u03C9")
            put("varkappa", "\u03F0" to MathFontFace.AMS)
            // uppercase: upright Greek
            put("Gamma", "\u0393" to MathFontFace.MAIN_REGULAR)
            put("Delta", "\u0394" to MathFontFace.MAIN_REGULAR)
            put("Theta", "\u0398" to MathFontFace.MAIN_REGULAR)
            put("Lambda", "\u039B" to MathFontFace.MAIN_REGULAR)
            put("Xi", "\u039E" to MathFontFace.MAIN_REGULAR)
            put("Pi", "\u03A0" to MathFontFace.MAIN_REGULAR)
            put("Sigma", "\u03A3" to MathFontFace.MAIN_REGULAR)
            put("Upsilon", "\u03A5" to MathFontFace.MAIN_REGULAR)
            put("Phi", "\u03A6" to MathFontFace.MAIN_REGULAR)
            put("Psi", "\u03A8" to MathFontFace.MAIN_REGULAR)
            put("Omega", "\u03A9" to MathFontFace.MAIN_REGULAR)
        }
    }
}
