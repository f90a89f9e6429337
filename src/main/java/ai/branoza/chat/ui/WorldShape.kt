package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Một shape trong hệ toạ độ thế giới: đường qua [points] hoặc vòng tròn [circle],
 * cùng các thuộc tính nét vẽ.
 */
internal class WorldShape(
    val points: List<Vec2> = emptyList(),
    val circle: WorldCircle? = null,
    val closed: Boolean = false,
    val color: Color,
    val width: Float,
    val dash: Boolean,
    val arrow: Boolean,
    val fill: Boolean,
    val kind: String? = null,
)
