package ai.branoza.chat.ui

/**
 * Private top-level, so only code in this file can use it.
 */
private enum class BareMathMode { NONE, LABEL, LIST }
