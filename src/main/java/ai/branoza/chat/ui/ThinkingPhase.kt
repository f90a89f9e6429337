package ai.branoza.chat.ui

/**
 * One phase of the thinking caption: [text] held for [holdMillis] milliseconds.
 */
internal data class ThinkingPhase(val text: String, val holdMillis: Long)
