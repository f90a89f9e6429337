package ai.branoza.chat.ui

/** Alignment of a table column. */
enum class TableAlign { START, CENTER, END }
