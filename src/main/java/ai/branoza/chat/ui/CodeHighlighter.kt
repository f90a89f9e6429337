/*
 * Produces highlight spans for a fenced code block by scanning its text once under a per-language
 * rule set. syntaxFor turns the fence's language tag into a CodeSyntax holding comment markers,
 * quote characters, keywords and flags. highlightTokens then walks the code, trying comments,
 * triple quotes, quoted strings, numbers and words in that order of precedence, and stringEnd
 * finds where a quoted literal stops. Each branch moves the cursor to the end of what it consumed,
 * so spans come out in ascending order. Calls share only the read-only keyword sets.
 */
package ai.branoza.chat.ui

/**
 * Splits [code] into highlighted spans for the code block of an answer. One left-to-right pass:
 * comments, strings, numbers and keywords of the [language] named in the fence; everything else is
 * left plain. Spans never overlap and their offsets index [code] itself. An unknown or missing
 * language still gets strings, numbers and C-style comments.
 */
fun highlightTokens(code: String, language: String?): List<HighlightToken> {
    // Resolved once per call; a null or unrecognised tag falls to the generic rules.
    val syntax = syntaxFor(language)
    val tokens = ArrayList<HighlightToken>()
    var i = 0
    while (i < code.length) {
        val c = code[i]
        // All three prefixes are probed at every position, and the when below gives line comments
        // precedence over block comments, and both over triple quotes.
        val lineComment = syntax.lineComments.firstOrNull { code.startsWith(it, i) }
        val block = syntax.blockComments.firstOrNull { code.startsWith(it.first, i) }
        // Triple quotes must be tried before single quote characters; otherwise a `"""` opener
        // would be read as an empty string followed by a new one.
        val triple = syntax.tripleQuotes.firstOrNull { code.startsWith(it, i) }
        when {
            lineComment != null -> {
                // The span stops before the newline, so the line break stays plain; with no
                // newline left, the comment runs to the end.
                val end = code.indexOf('\n', i).let { if (it < 0) code.length else it }
                tokens += HighlightToken(i, end, TokenKind.COMMENT)
                i = end
            }
            block != null -> {
                // An unclosed block comment runs to the end of the code.
                val close = code.indexOf(block.second, i + block.first.length)
                val end = if (close < 0) code.length else close + block.second.length
                tokens += HighlightToken(i, end, TokenKind.COMMENT)
                i = end
            }
            triple != null -> {
                // Like a block comment, an unclosed triple quote runs to the end of the code, and
                // backslashes inside it are not treated as escapes.
                val close = code.indexOf(triple, i + triple.length)
                val end = if (close < 0) code.length else close + triple.length
                tokens += HighlightToken(i, end, TokenKind.STRING)
                i = end
            }
            // Reached only when no triple quote matched here. Backtick strings, used by the JS and
            // Go rules, may span lines; other quotes stop at the line break.
            c in syntax.quotes -> {
                val end = stringEnd(code, i, multiline = c == '`')
                tokens += HighlightToken(i, end, TokenKind.STRING)
                i = end
            }
            // Digits inside identifiers never reach here, because the word branch consumes the
            // whole name. A number takes letters, digits and underscores, a dot only when a digit
            // follows, and a sign right after e or E unless the literal starts with 0x. In
            // "1.5e-3" every character is taken; in "0x1e-3" the scan stops at '-', giving "0x1e".
            c.isDigit() -> {
                var end = i + 1
                while (end < code.length && (code[end].isLetterOrDigit() || code[end] == '_' ||
                        (code[end] == '.' && code.getOrNull(end + 1)?.isDigit() == true) ||
                        ((code[end] == '+' || code[end] == '-') && code[end - 1] in "eE" && !code.startsWith("0x", i)))
                ) end++
                tokens += HighlightToken(i, end, TokenKind.NUMBER)
                i = end
            }
            // '$' may start a word, so names like $el are read whole. '@' opens a word only where
            // the syntax allows annotations; elsewhere it falls to the else branch and is skipped.
            c.isLetter() || c == '_' || c == '$' || (c == '@' && syntax.annotations) -> {
                var end = i + 1
                while (end < code.length && (code[end].isLetterOrDigit() || code[end] == '_' || code[end] == '$')) end++
                val word = code.substring(i, end)
                // Under ignoreCase, SELECT and select both match the lower-case entries.
                val key = if (syntax.ignoreCase) word.lowercase() else word
                // An annotation is marked whole, so "@Override" gives one 9-character span, while
                // a lone "@" is not marked. Words not in the set are consumed unmarked, so "if"
                // inside "iffy" is never highlighted.
                if (key in syntax.keywords || (c == '@' && end > i + 1)) {
                    tokens += HighlightToken(i, end, TokenKind.KEYWORD)
                }
                i = end
            }
            else -> i++
        }
    }
    // Spans never overlap, because each branch resumes scanning at the end of the span it added.
    return tokens
}

/**
 * End of the string literal opened at [start]: just past the closing quote, with backslash
 * escapes skipped. A quote left open ends at the line break, or for a [multiline] one at the end.
 */
private fun stringEnd(code: String, start: Int, multiline: Boolean): Int {
    // For code `"a\"b"` at start 0, the backslash at 2 skips the escaped quote at 3, and the quote
    // at 5 returns 6.
    val quote = code[start]
    var i = start + 1
    while (i < code.length) {
        val c = code[i]
        when {
            // A backslash as the last character pushes i past the end, and the loop exits to
            // return code.length.
            c == '\\' -> i += 2
            c == quote -> return i + 1
            // Returning i rather than i + 1 leaves the newline outside the string span.
            c == '\n' && !multiline -> return i
            else -> i++
        }
    }
    // Reached when the string is never closed before the end of the code.
    return code.length
}

/**
 * Per-language rules read by highlightTokens. The defaults give C-style comments, both quote
 * kinds, no triple quotes, case-sensitive keywords and no annotations.
 */
private class CodeSyntax(
    val keywords: Set<String>,
    val lineComments: List<String> = listOf("//"),
    val blockComments: List<Pair<String, String>> = listOf("/*" to "*/"),
    val quotes: String = "\"'",
    val tripleQuotes: List<String> = emptyList(),
    val ignoreCase: Boolean = false,
    val annotations: Boolean = false,
)

/**
 * The tag is trimmed and lower-cased, so " Kotlin " picks the Kotlin rules. Rust allows only
 * double quotes, so a lifetime like 'a does not open a string. HTML and XML get no keywords and
 * only <!-- --> comments.
 */
private fun syntaxFor(language: String?): CodeSyntax = when (language?.trim()?.lowercase()) {
    "kotlin", "kt", "kts" -> CodeSyntax(KOTLIN_KEYWORDS, tripleQuotes = listOf("\"\"\""), annotations = true)
    "java" -> CodeSyntax(JAVA_KEYWORDS, tripleQuotes = listOf("\"\"\""), annotations = true)
    "javascript", "js", "jsx", "typescript", "ts", "tsx", "json" ->
        CodeSyntax(JS_KEYWORDS, quotes = "\"'`")
    "python", "py" -> CodeSyntax(
        PYTHON_KEYWORDS, lineComments = listOf("#"), blockComments = emptyList(),
        tripleQuotes = listOf("\"\"\"", "'''"), annotations = true,
    )
    "bash", "sh", "shell", "zsh", "console" ->
        CodeSyntax(SHELL_KEYWORDS, lineComments = listOf("#"), blockComments = emptyList())
    "c", "h", "cpp", "c++", "cc", "hpp", "cs", "csharp", "c#" -> CodeSyntax(C_KEYWORDS)
    "go", "golang" -> CodeSyntax(GO_KEYWORDS, quotes = "\"'`")
    "rust", "rs" -> CodeSyntax(RUST_KEYWORDS, quotes = "\"")
    "swift" -> CodeSyntax(SWIFT_KEYWORDS, tripleQuotes = listOf("\"\"\""), annotations = true)
    "sql" -> CodeSyntax(SQL_KEYWORDS, lineComments = listOf("--"), ignoreCase = true)
    "html", "xml", "svg" -> CodeSyntax(emptySet(), lineComments = emptyList(), blockComments = listOf("<!--" to "-->"))
    else -> CodeSyntax(GENERIC_KEYWORDS)
}

/**
 * Each set is matched against whole words exactly, so case matters, as with Python's True and
 * None.
 */
private val KOTLIN_KEYWORDS = setOf(
    "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "in", "interface",
    "is", "null", "object", "package", "return", "super", "this", "throw", "true", "try", "typealias",
    "val", "var", "when", "while", "by", "catch", "constructor", "finally", "get", "import", "init",
    "set", "where", "abstract", "companion", "const", "data", "enum", "inline", "internal", "lateinit",
    "open", "override", "private", "protected", "public", "sealed", "suspend", "vararg",
)
private val JAVA_KEYWORDS = setOf(
    "abstract", "boolean", "break", "byte", "case", "catch", "char", "class", "continue", "default",
    "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "if", "implements",
    "import", "instanceof", "int", "interface", "long", "new", "package", "private", "protected",
    "public", "return", "short", "static", "super", "switch", "this", "throw", "throws", "try", "void",
    "volatile", "while", "var", "record", "true", "false", "null",
)
private val JS_KEYWORDS = setOf(
    "async", "await", "break", "case", "catch", "class", "const", "continue", "default", "delete",
    "do", "else", "export", "extends", "false", "finally", "for", "from", "function", "if", "import",
    "in", "instanceof", "interface", "let", "new", "null", "of", "return", "super", "switch", "this",
    "throw", "true", "try", "type", "typeof", "undefined", "var", "void", "while", "yield",
)
private val PYTHON_KEYWORDS = setOf(
    "False", "None", "True", "and", "as", "assert", "async", "await", "break", "class", "continue",
    "def", "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in",
    "is", "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield",
)
private val SHELL_KEYWORDS = setOf(
    "if", "then", "else", "elif", "fi", "for", "while", "until", "do", "done", "case", "esac", "in",
    "function", "return", "export", "local", "echo", "exit",
)
private val C_KEYWORDS = setOf(
    "auto", "bool", "break", "case", "char", "class", "const", "continue", "default", "delete", "do",
    "double", "else", "enum", "extern", "false", "float", "for", "if", "include", "int", "long",
    "namespace", "new", "nullptr", "private", "protected", "public", "return", "short", "signed",
    "sizeof", "static", "struct", "switch", "template", "this", "true", "typedef", "unsigned", "using",
    "var", "virtual", "void", "while", "string", "null",
)
private val GO_KEYWORDS = setOf(
    "break", "case", "chan", "const", "continue", "default", "defer", "else", "fallthrough", "for",
    "func", "go", "goto", "if", "import", "interface", "map", "package", "range", "return", "select",
    "struct", "switch", "type", "var", "nil", "true", "false",
)
private val RUST_KEYWORDS = setOf(
    "as", "break", "const", "continue", "crate", "else", "enum", "extern", "false", "fn", "for", "if",
    "impl", "in", "let", "loop", "match", "mod", "move", "mut", "pub", "ref", "return", "self", "Self",
    "static", "struct", "super", "trait", "true", "type", "unsafe", "use", "where", "while", "async",
    "await", "dyn",
)
private val SWIFT_KEYWORDS = setOf(
    "class", "deinit", "enum", "extension", "func", "import", "init", "let", "protocol", "struct",
    "var", "break", "case", "continue", "default", "defer", "do", "else", "for", "guard", "if", "in",
    "repeat", "return", "switch", "where", "while", "catch", "throw", "throws", "try", "nil", "true",
    "false", "self", "private", "public", "static",
)
/**
 * Entries must stay lower case, because ignoreCase lower-cases the word before lookup; an
 * upper-case entry would never match.
 */
private val SQL_KEYWORDS = setOf(
    "select", "from", "where", "insert", "into", "values", "update", "set", "delete", "create",
    "table", "drop", "alter", "index", "join", "left", "right", "inner", "outer", "on", "group", "by",
    "order", "having", "limit", "offset", "and", "or", "not", "null", "is", "in", "as", "distinct",
    "union", "primary", "key", "default", "case", "when", "then", "else", "end",
)
/**
 * Fallback for unknown or missing languages, taking common words from several languages.
 */
private val GENERIC_KEYWORDS = setOf(
    "if", "else", "for", "while", "do", "return", "break", "continue", "function", "class", "def",
    "import", "const", "let", "var", "val", "fun", "true", "false", "null", "new",
)
