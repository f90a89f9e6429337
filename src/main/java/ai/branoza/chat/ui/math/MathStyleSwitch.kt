package ai.branoza.chat.ui.math

import androidx.compose.runtime.Immutable

/**
 * Marker that switches the current math style to [style].
 */
@Immutable
data class MathStyleSwitch(val style: MathStyle) : MathNode
