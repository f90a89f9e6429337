package ai.branoza.chat.ui.math

import androidx.compose.runtime.Immutable

/**
 * A square root of [body], optionally with an [index] (`\sqrt[n]{…}`).
 */
@Immutable
data class MathSqrt(
    val index: MathNode?,
    val body: MathNode,
) : MathNode
