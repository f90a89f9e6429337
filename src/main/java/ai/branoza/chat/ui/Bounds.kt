/*
 * Immutable value of four Double coordinates, two on x and two on y, compared by value.
 */
package ai.branoza.chat.ui

internal data class Bounds(
    val x0: Double,
    val x1: Double,
    val y0: Double,
    val y1: Double,
)
