package ai.branoza.chat.ui

/** Части строки с формулой: префикс, тело и режим. */
internal data class BareMathLineParts(
    val prefix: String,
    val body: String,
    val mode: BareMathMode,
)
