package ai.branoza.chat.ui

/** Один распознанный блок: что нарисовать, сырой контент и диапазон в исходном тексте. */
internal data class DiagramBlock(
    val kind: String,
    val description: String,
    val raw: String,
    val start: Int,
    val end: Int,
    val closed: Boolean,
)
