package ai.branoza.chat.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's line icons. Their drawings are not part of the sources, so each one is a placeholder:
 * a single plain shape on the 24-unit grid of [strokeIcon], different for every icon so that no
 * two look alike.
 */
object BranozaIcons {
    /** A stepped block. */
    val barChart: ImageVector = strokeIcon("barChart", listOf("M4 20V14H9V9H14V4H20V20Z"))
    /** A tick. */
    val check: ImageVector = strokeIcon("check", listOf("M5 12.5L10 17.5L19 7"))
    /** A caret pointing up. */
    val chevronUp: ImageVector = strokeIcon("chevronUp", listOf("M6 15L12 9L18 15"))
    /** A triangle. */
    val circleAlert: ImageVector = strokeIcon("circleAlert", listOf("M12 3.5L21 19.5H3Z"))
    /** A cross. */
    val close: ImageVector = strokeIcon("close", listOf("M6 6L18 18M18 6L6 18"))
    /** A circle. */
    val info: ImageVector = strokeIcon("info", listOf("M3 12A9 9 0 1 0 21 12A9 9 0 1 0 3 12Z"))
    /** A square. */
    val lock: ImageVector = strokeIcon("lock", listOf("M5 7H19V21H5Z"))
    /** An upright pill. */
    val microphone: ImageVector = strokeIcon("microphone", listOf("M9 6A3 3 0 0 1 15 6V14A3 3 0 0 1 9 14Z"))
    /** A diamond. */
    val search: ImageVector = strokeIcon("search", listOf("M12 3L21 12L12 21L3 12Z"))
}
