package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Nhãn chữ đặt tại [at] trong hệ toạ độ thế giới, với màu [color] và loại [kind].
 * [fixed] đánh dấu nhãn cố định.
 */
internal class WorldLabel(
    val text: String,
    val at: Vec2,
    val color: Color,
    val kind: LabelKind,
    val fixed: Boolean,
)
