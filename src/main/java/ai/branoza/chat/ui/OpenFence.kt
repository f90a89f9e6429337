package ai.branoza.chat.ui

/**
 * Holds an open code fence's marker character and length, its language, and start and body
 * positions.
 */
private class OpenFence(
    val markerChar: Char,
    val markerLength: Int,
    val language: String,
    val start: Int,
    val body: Int,
)
