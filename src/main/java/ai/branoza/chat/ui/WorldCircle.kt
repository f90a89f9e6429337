package ai.branoza.chat.ui

/**
 * Vòng tròn ở hệ toạ độ thế giới: tâm [center], bán kính [radius].
 */
internal class WorldCircle(
    val center: Vec2,
    val radius: Double,
)
