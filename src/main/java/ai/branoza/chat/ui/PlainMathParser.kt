/*
 * Turns plain-text math into LaTeX through one method per precedence level (relation, additive,
 * product, unary, power, postfix, atom), each calling the next for its operands, so tighter
 * operators bind first. For example, "x^2/2 + 3,5" gives \frac{x^{2}}{2}+3{,}5. Every method
 * shares the single cursor pos and reads through peek, and a null from any level passes straight
 * up, so parse returns null. The cursor is never reset, so a second parse call on the same
 * instance starts at the end and yields null. Text between absolute-value bars is handled by a
 * fresh parser.
 */
package ai.branoza.chat.ui

// Recursive-descent translator from plain-text math to LaTeX.
// Returns null whenever the text cannot be parsed completely.
internal class PlainMathParser(private val source: String) {
    /**
     * Index of the next unread char; every method advances it past what it consumes, and peek
     * reads from it.
     */
    private var pos = 0

    /**
     * Any text left after the top-level relation makes the whole result null rather than a partial
     * translation.
     */
    fun parse(): String? {
        val latex = parseRelation() ?: return null
        skipSpaces()
        return if (pos == source.length) latex else null
    }

    private fun parseRelation(): String? {
        var left = parseAdditive() ?: return null
        while (true) {
            skipSpaces()
            // At the end of input the loop returns what it has. Otherwise a char that relationOf
            // maps to nothing ends the chain, and each mapped relation joins the next additive
            // operand, left to right.
            val relation = relationOf(peek() ?: return left)
            relation ?: break
            pos += 1
            val right = parseAdditive() ?: return null
            left += relation + right
        }
        return left
    }

    private fun parseAdditive(): String? {
        var left = parseProduct() ?: return null
        while (true) {
            skipSpaces()
            val operator = peek() ?: return left
            if (operator != '+' && operator != '-' && operator != '±' && operator != '∓') break
            pos += 1
            val right = parseProduct() ?: return null
            // Only ± and ∓ need LaTeX names; plus and minus are copied as they are, with no spaces
            // added.
            val symbol = when (operator) {
                '±' -> "\\pm"
                '∓' -> "\\mp"
                else -> operator.toString()
            }
            left += symbol + right
        }
        return left
    }

    /**
     * Explicit products, division and juxtaposition share this level and combine left to right. A
     * char that is neither an operator here nor the start of an atom hands control back to the
     * additive level.
     */
    private fun parseProduct(): String? {
        var left = parseUnary() ?: return null
        while (true) {
            skipSpaces()
            val operator = peek() ?: return left
            when {
                operator == '*' || operator == '·' || operator == '×' || operator == '÷' -> {
                    pos += 1
                    val right = parseUnary() ?: return null
                    val symbol = when (operator) {
                        '×' -> "\\times "
                        '÷' -> "\\div "
                        else -> "\\cdot "
                    }
                    left += symbol + right
                }
                // The denominator is a single unary operand, so "a/b/c" gives
                // \frac{\frac{a}{b}}{c} and "a/b+c" gives \frac{a}{b}+c.
                operator == '/' -> {
                    pos += 1
                    val right = parseUnary() ?: return null
                    left = "\\frac{$left}{$right}"
                }
                // Operands side by side, as in "2x", are multiplied implicitly. isAtomStart also
                // skips spaces, so "2 x" is treated the same way.
                isAtomStart() -> {
                    val right = parseUnary() ?: return null
                    left = joinProduct(left, right)
                }
                else -> return left
            }
        }
    }

    /**
     * Signs sit above powers, so "-x^2" becomes -x^{2}, and repeated signs nest, so "--3" gives
     * --3.
     */
    private fun parseUnary(): String? {
        skipSpaces()
        val operator = peek()
        if (operator == '+' || operator == '-') {
            pos += 1
            val operand = parseUnary() ?: return null
            return operator.toString() + operand
        }
        return parsePower()
    }

    /**
     * The script argument goes through parseUnary, which reaches back into parsePower, so scripts
     * are right-associative: "2^3^4" gives 2^{3^{4}} and "x^-1" gives x^{-1}.
     */
    private fun parsePower(): String? {
        var base = parsePostfix() ?: return null
        while (true) {
            skipSpaces()
            val operator = peek() ?: return base
            if (operator != '^' && operator != '_') return base
            pos += 1
            val sub = parseScriptArgument() ?: return null
            base = if (operator == '^') "$base^{$sub}" else "${base}_{$sub}"
        }
    }

    /**
     * Factorials and primes may repeat in any order. A run of primes becomes one superscript, so
     * "f''" gives f^{\prime\prime}.
     */
    private fun parsePostfix(): String? {
        var base = parseAtom() ?: return null
        while (true) {
            skipSpaces()
            if (peek() == '!') {
                pos += 1
                base += "!"
                continue
            }
            if (peek() == '\'') {
                val marks = StringBuilder()
                while (peek() == '\'') {
                    pos += 1
                    marks.append("\\prime")
                }
                base += "^{$marks}"
                continue
            }
            return base
        }
    }

    /**
     * Braces let a script hold a whole relation, as in "x^{n+1}". Without them only one signed
     * power is taken, so "x^n+1" gives x^{n}+1.
     */
    private fun parseScriptArgument(): String? {
        skipSpaces()
        if (peek() == '{') {
            pos += 1
            val inner = parseRelation() ?: return null
            skipSpaces()
            if (peek() != '}') return null
            pos += 1
            return inner.ifEmpty { null }
        }
        return parseUnary()
    }

    /**
     * Returns null for any char it does not recognise, and at the end of input, which makes the
     * enclosing parse fail.
     */
    private fun parseAtom(): String? {
        skipSpaces()
        val char = peek() ?: return null
        when {
            char.isDigit() -> return readNumber()
            char in 'A'..'Z' || char in 'a'..'z' -> return readWord()
            char == '∫' -> { pos += 1; return "\\int" }
            char == '∑' -> { pos += 1; return "\\sum" }
            char == '∏' -> { pos += 1; return "\\prod" }
            char == '±' -> { pos += 1; return "\\pm" }
            char == '∞' -> { pos += 1; return "\\infty" }
            char == '→' -> { pos += 1; return "\\to" }
            char == '%' -> { pos += 1; return "\\%" }
            // Comma and period become atoms only where an operand is required, because isAtomStart
            // omits them and they never start an implicit product.
            char == ',' -> { pos += 1; return "{,}" }
            char == '.' -> { pos += 1; return "." }
            char == '√' -> return readSqrt()
            char == '|' -> return readBar()
            char == '(' -> return readDelimited('(', ')')
            char == '[' -> return readDelimited('[', ']')
            // Unlike parseScriptArgument and the sqrt keyword, a bare braced group keeps its
            // braces in the output.
            char == '{' -> {
                pos += 1
                val inner = parseRelation() ?: return null
                skipSpaces()
                if (peek() != '}') return null
                pos += 1
                return "{$inner}"
            }
        }
        // Single-char Greek letters are looked up last, after every ASCII and symbol case.
        val greek = GREEK_CHARS[char]
        if (greek != null) {
            pos += 1
            return greek
        }
        return null
    }

    /**
     * A separator needs a digit after it: "12." yields 12 and leaves the period for the caller,
     * while "3.14" yields 3{,}14. Only the first separator is taken.
     */
    private fun readNumber(): String {
        val start = pos
        while (peek()?.isDigit() == true) pos += 1
        // A '.' or ',' followed by a digit is a decimal separator, rendered as a LaTeX decimal comma.
        if ((peek() == '.' || peek() == ',') && peek(1)?.isDigit() == true) {
            val separator = pos
            pos = separator + 1
            while (peek()?.isDigit() == true) pos += 1
            return source.substring(start, separator) + "{,}" + source.substring(separator + 1, pos)
        }
        return source.substring(start, pos)
    }

    /**
     * Consumes the longest run of ASCII letters as one word, so "xy" is a single atom rather than
     * x times y.
     */
    private fun readWord(): String? {
        val start = pos
        while (true) {
            val next = peek() ?: break
            if (next !in 'A'..'Z' && next !in 'a'..'z') break
            pos += 1
        }
        val word = source.substring(start, pos)
        val lower = word.lowercase()
        // The keyword match ignores case, so "SQRT(x)" works too. Parentheses go through
        // readDelimited and then through stripOuterGroup with the \left( and \right) that
        // readDelimited added.
        if (lower == "sqrt") {
            skipSpaces()
            val openBrace = peek()
            val latex: String
            if (openBrace == '(') {
                val inner = readDelimited('(', ')') ?: return null
                latex = stripOuterGroup(inner, "\\left(", "\\right)")
            } else if (openBrace == '{') {
                pos += 1
                val inner = parseRelation() ?: return null
                skipSpaces()
                if (peek() != '}') return null
                pos += 1
                latex = inner
            } else {
                latex = parseUnary() ?: return null
            }
            return "\\sqrt{$latex}"
        }
        FUNCTION_WORDS[lower]?.let { return it }
        GREEK_WORDS[lower]?.let { return it }
        // A word found in neither table is kept with its original case.
        return word
    }

    /**
     * Unlike the sqrt keyword, parentheses after √ are dropped rather than turned into \left( and
     * \right). Without a bracket only one unary operand is taken, so in "√2x" the root covers only
     * 2 and x follows as an implicit factor.
     */
    private fun readSqrt(): String? {
        pos += 1
        skipSpaces()
        if (peek() == '(') {
            pos += 1
            val inner = parseRelation() ?: return null
            skipSpaces()
            if (peek() != ')') return null
            pos += 1
            return "\\sqrt{$inner}"
        }
        if (peek() == '{') {
            pos += 1
            val inner = parseRelation() ?: return null
            skipSpaces()
            if (peek() != '}') return null
            pos += 1
            return "\\sqrt{$inner}"
        }
        val operand = parseUnary() ?: return null
        return "\\sqrt{$operand}"
    }

    /**
     * Callers pass either ( ) or [ ]. The inner relation is wrapped in auto-sized delimiters, so
     * "(a+b)" gives \left(a+b\right).
     */
    private fun readDelimited(open: Char, close: Char): String? {
        if (peek() != open) return null
        pos += 1
        val inner = parseRelation() ?: return null
        skipSpaces()
        if (peek() != close) return null
        pos += 1
        val latexOpen = if (open == '(') "\\left(" else "\\left["
        val latexClose = if (close == ')') "\\right)" else "\\right]"
        return "$latexOpen$inner$latexClose"
    }

    /**
     * Takes the text up to the next bar and parses it with a separate PlainMathParser, so that
     * text must parse completely on its own: "|x-1|" gives \left|x-1\right|. With no closing bar,
     * only the opening bar is consumed, and the result pairs an empty left delimiter with a right
     * bar.
     */
    private fun readBar(): String? {
        pos += 1
        val end = source.indexOf('|', pos)
        if (end == -1) return "\\left.\\right|"
        val body = source.substring(pos, end)
        val inner = PlainMathParser(body).parse() ?: return null
        pos = end + 1
        return "\\left|$inner\\right|"
    }

    /**
     * Matches the atom starts in parseAtom except comma, period and percent, which therefore never
     * begin an implicit factor.
     */
    private fun isAtomStart(): Boolean {
        skipSpaces()
        val char = peek() ?: return false
        if (char.isDigit() || char in 'A'..'Z' || char in 'a'..'z') return true
        if ("([{√∫∑∏|∞±→".contains(char)) return true
        return GREEK_CHARS[char] != null
    }

    /**
     * Returns null past the end of source instead of throwing; every loop uses that null as its
     * end-of-input test.
     */
    private fun peek(offset: Int = 0): Char? = source.getOrNull(pos + offset)

    private fun skipSpaces() {
        while (pos < source.length && source[pos].isWhitespace()) {
            pos += 1
        }
    }
}

/**
 * Greek letters typed as words, by their lowercase spelling. File-private: DiagramSupport.kt has
 * its own GREEK_WORDS, a pattern.
 */
private val GREEK_WORDS: Map<String, String> = listOf(
    "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa", "lambda",
    "mu", "nu", "xi", "pi", "rho", "sigma", "tau", "upsilon", "phi", "chi", "psi", "omega",
).associateWith { "\\$it" }
