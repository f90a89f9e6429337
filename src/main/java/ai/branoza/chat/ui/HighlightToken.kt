package ai.branoza.chat.ui

/**
 * One highlighted span — start/end offsets with the token kind it was classified as.
 */
data class HighlightToken(val start: Int, val end: Int, val kind: TokenKind)
