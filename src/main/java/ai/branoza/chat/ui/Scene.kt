package ai.branoza.chat.ui

/**
 * A laid-out diagram: its size and the shapes, grid lines, axes, axis arrows, tick marks,
 * labels and dots drawn in it.
 */
internal class Scene(
    val width: Float,
    val height: Float,
    val shapes: List<SceneShape>,
    val grid: List<SceneLine>,
    val axes: List<SceneLine>,
    val axisArrows: List<ArrowMark>,
    val tickMarks: List<SceneLine>,
    val labels: List<SceneLabel>,
    val dots: List<SceneDot>,
) {
    /**
     * Width and height are ignored, so a sized scene with no elements still counts as empty.
     */
    fun isEmpty(): Boolean =
        shapes.isEmpty() && grid.isEmpty() && axes.isEmpty() && axisArrows.isEmpty() &&
            tickMarks.isEmpty() && labels.isEmpty() && dots.isEmpty()
}
