package ai.branoza.chat.ui

/** Части строки с формулой: префикс, тело и режим. */
private data class BareMathLineParts(
    val prefix: String,
    val body: String,
    val mode: BareMathMode,
)
