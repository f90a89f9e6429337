package ai.branoza.chat.ui

// Tables and joins of the plain-text math translator (PlainMathParser), and the driver that finds
// formulas written without TeX in an answer's plain lines, such as "x^2 + 1 = 0".

/** TeX of a relation sign that joins two sides, or null when [char] is none. */
internal fun relationOf(char: Char): String? = when (char) {
    '=' -> "="
    '<' -> "<"
    '>' -> ">"
    '\u2264' -> "\\le "
    '\u2265' -> "\\ge "
    '\u2260' -> "\\ne "
    '\u2248' -> "\\approx "
    '\u2261' -> "\\equiv "
    else -> null
}

/**
 * Joins two factors written side by side ("2x", "3(a+b)"). Two numbers get a dot between them,
 * since "2 3" would otherwise read as 23, and a control word gets a space before a letter, so that
 * "π x" gives `\pi x` and not `\pix`.
 */
internal fun joinProduct(left: String, right: String): String {
    val last = left.lastOrNull() ?: return right
    val first = right.firstOrNull() ?: return left
    return when {
        (last.isDigit() || left.endsWith("{,}")) && first.isDigit() -> "$left\\cdot $right"
        first.isLetter() && CONTROL_WORD_END.containsMatchIn(left) -> "$left $right"
        else -> left + right
    }
}

/**
 * Drops one enclosing [open]…[close] pair, as `sqrt(x+1)` needs: the root sign already groups its
 * body. Only the outermost pair goes, so `sqrt((a+b))` keeps one pair of parentheses.
 */
internal fun stripOuterGroup(latex: String, open: String, close: String): String =
    if (latex.length >= open.length + close.length && latex.startsWith(open) && latex.endsWith(close)) {
        latex.substring(open.length, latex.length - close.length)
    } else {
        latex
    }

/** Greek letters typed as characters. ε and φ are the loopy forms, as in TeX's var-letters. */
internal val GREEK_CHARS: Map<Char, String> = mapOf(
    '\u03B1' to "\\alpha", '\u03B2' to "\\beta", '\u03B3' to "\\gamma", '\u03B4' to "\\delta",
    '\u03B5' to "\\varepsilon", '\u03F5' to "\\epsilon", '\u03B6' to "\\zeta", '\u03B7' to "\\eta",
    '\u03B8' to "\\theta", '\u03B9' to "\\iota", '\u03BA' to "\\kappa", '\u03BB' to "\\lambda",
    '\u03BC' to "\\mu", '\u03BD' to "\\nu", '\u03BE' to "\\xi", '\u03C0' to "\\pi", '\u03C1' to "\\rho",
    '\u03C3' to "\\sigma", '\u03C4' to "\\tau", '\u03C5' to "\\upsilon", '\u03C6' to "\\varphi",
    '\u03D5' to "\\phi", '\u03C7' to "\\chi", '\u03C8' to "\\psi", '\u03C9' to "\\omega",
    '\u0393' to "\\Gamma", '\u0394' to "\\Delta", '\u0398' to "\\Theta", '\u039B' to "\\Lambda",
    '\u039E' to "\\Xi", '\u03A0' to "\\Pi", '\u03A3' to "\\Sigma", '\u03A5' to "\\Upsilon",
    '\u03A6' to "\\Phi", '\u03A8' to "\\Psi", '\u03A9' to "\\Omega",
)

/**
 * Function names, by their lowercase spelling, set upright. The Russian tg/ctg forms have no TeX
 * command of their own.
 */
internal val FUNCTION_WORDS: Map<String, String> = mapOf(
    "sin" to "\\sin", "cos" to "\\cos", "tan" to "\\tan", "cot" to "\\cot", "sec" to "\\sec",
    "csc" to "\\csc", "arcsin" to "\\arcsin", "arccos" to "\\arccos", "arctan" to "\\arctan",
    "sinh" to "\\sinh", "cosh" to "\\cosh", "tanh" to "\\tanh", "ln" to "\\ln", "lg" to "\\lg",
    "log" to "\\log", "exp" to "\\exp", "lim" to "\\lim", "max" to "\\max", "min" to "\\min",
    "det" to "\\det", "gcd" to "\\gcd",
    "tg" to "\\operatorname{tg}", "ctg" to "\\operatorname{ctg}",
    "arctg" to "\\operatorname{arctg}", "arcctg" to "\\operatorname{arcctg}",
)

/**
 * Splits a line into a leading list marker ("а) ", "• ") or label ("Ответ: ") and the rest; a
 * line with neither is all body.
 */
internal fun bareMathLineParts(line: String): BareMathLineParts {
    BARE_MATH_LIST.matchEntire(line)?.let {
        return BareMathLineParts(it.groupValues[1], it.groupValues[2], BareMathMode.LIST)
    }
    BARE_MATH_LABEL.matchEntire(line)?.let {
        return BareMathLineParts(it.groupValues[1], it.groupValues[2], BareMathMode.LABEL)
    }
    return BareMathLineParts("", line, BareMathMode.NONE)
}

/**
 * The inline runs of a plain line that is a formula written without TeX, or null when it is not
 * one. The body may hold only math characters, and words of three letters or more only when they
 * are function or Greek names, so prose never qualifies. A bare line needs a relation sign
 * ("x^2 = 4"); after a label or marker a script, root or relation is enough ("Ответ: x^2+1").
 * The body must translate completely; trailing punctuation stays text.
 */
internal fun bareMathInline(line: String): List<MarkdownInline>? {
    if (line.length > MAX_BARE_MATH_LENGTH || line.any { it == '$' || it == '`' || it == '\\' }) return null
    val parts = bareMathLineParts(line.trim())
    val body = parts.body.trim().trimEnd('.', ',', ';')
    if (body.isEmpty()) return null
    val mathOnly = body.all {
        it in 'a'..'z' || it in 'A'..'Z' || it.isDigit() || it == ' ' || it in BARE_MATH_SIGNS || it in GREEK_CHARS
    }
    if (!mathOnly) return null
    val knownWords = ASCII_WORD.findAll(body).all { word ->
        word.value.length <= 2 || word.value.lowercase().let { it == "sqrt" || it in FUNCTION_WORDS || "\\$it" in GREEK_CHARS.values }
    }
    if (!knownWords) return null
    val signal = if (parts.mode == BareMathMode.NONE) body.any { relationOf(it) != null }
    else body.any { it in "^_\u221A" || relationOf(it) != null }
    if (!signal) return null
    val tex = PlainMathParser(body).parse() ?: return null
    val suffix = parts.body.trim().substring(body.length)
    return listOfNotNull(
        parts.prefix.takeIf { it.isNotEmpty() }?.let { MarkdownInline.Text(it) },
        MarkdownInline.Math(tex),
        suffix.takeIf { it.isNotEmpty() }?.let { MarkdownInline.Text(it) },
    )
}

private const val MAX_BARE_MATH_LENGTH = 200
private const val BARE_MATH_SIGNS =
    "+-*/^_=<>()[]{}|!',.%\u00B7\u00D7\u00F7\u00B1\u2213\u221A\u222B\u2211\u220F\u221E\u2192\u2264\u2265\u2260\u2248\u2261"
private val CONTROL_WORD_END = Regex("""\\[A-Za-z]+$""")
private val ASCII_WORD = Regex("[A-Za-z]+")
private val BARE_MATH_LIST = Regex("""^(\s*(?:[a-zа-яё]\)|[-•*])\s+)(.+)$""")
private val BARE_MATH_LABEL = Regex("""^(\p{L}[\p{L}\p{N} ]{0,40}:\s*)(.+)$""")
