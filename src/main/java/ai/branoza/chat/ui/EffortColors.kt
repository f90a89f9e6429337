package ai.branoza.chat.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Цвета элементов шкалы усилия. */
@Immutable
internal class EffortColors(
    val shell: Color,
    val shell2: Color,
    val line: Color,
    val label: Color,
    val labelDim: Color,
    val tick: Color,
    val thumbShadow: Color,
)
