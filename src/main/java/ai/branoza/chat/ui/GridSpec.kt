/*
 * Holds per-axis step sizes, the covered bounds and the step count along each axis.
 */
package ai.branoza.chat.ui

internal class GridSpec(
    val stepX: Double,
    val stepY: Double,
    val bounds: Bounds,
    val countX: Int,
    val countY: Int,
)
