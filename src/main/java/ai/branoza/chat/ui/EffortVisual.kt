package ai.branoza.chat.ui

import androidx.compose.runtime.Immutable

/** Визуальные параметры одного уровня усилия: [intensity] и [maxAccent]. */
@Immutable
internal class EffortVisual(
    val intensity: Float,
    val maxAccent: Float,
)
