/*
 * Maps data coordinates onto a width-by-height area with Y flipped, so minY=0, maxY=10, height=100
 * maps y=10 to 0 and y=0 to 100.
 */
package ai.branoza.chat.ui

import kotlin.math.max

internal class Viewport(
    val width: Float,
    val height: Float,
    val minX: Double,
    val maxX: Double,
    val minY: Double,
    val maxY: Double,
) {
    private val spanX = (maxX - minX)
    private val spanY = (maxY - minY)
    /**
     * A span that is zero or negative is raised to 1e-9, and mapped results are clamped to ±1e6.
     */
    val scaleX = width / max(spanX, 1e-9)
    val scaleY = height / max(spanY, 1e-9)
    fun mapX(x: Double) = ((x - minX) * scaleX).coerceIn(-1e6, 1e6).toFloat()
    fun mapY(y: Double) = (height - ((y - minY) * scaleY)).coerceIn(-1e6, 1e6).toFloat()
    fun map(point: Vec2) = Vec2(mapX(point.x.toDouble()), mapY(point.y.toDouble()))
}
