package ai.branoza.chat.ui

/**
 * Internal top-level, so other files of the module, such as BareMathLineParts, can use it.
 */
internal enum class BareMathMode { NONE, LABEL, LIST }
