package ai.branoza.chat.ui

/** Текст реплики и список найденных в нём блоков диаграмм. */
internal data class DiagramLayout(
    val text: String,
    val blocks: List<DiagramBlock>,
)
