package ai.branoza.chat.ui

/**
 * Lexical category for syntax highlighting.
 */
enum class TokenKind { KEYWORD, STRING, COMMENT, NUMBER }
