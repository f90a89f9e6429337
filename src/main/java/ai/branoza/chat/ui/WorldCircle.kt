package ai.branoza.chat.ui

/**
 * A circle in world coordinates: centre [center], radius [radius].
 */
internal class WorldCircle(
    val center: Vec2,
    val radius: Double,
)
