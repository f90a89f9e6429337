package ai.branoza.chat.ui

import androidx.compose.ui.text.TextLayoutResult

/**
 * Pairs a SceneLabel with the TextLayoutResult measured for it.
 */
private class MeasuredLabel(
    val label: SceneLabel,
    val layout: TextLayoutResult,
)
