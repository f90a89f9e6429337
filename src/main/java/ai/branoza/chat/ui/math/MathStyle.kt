package ai.branoza.chat.ui.math

import androidx.compose.runtime.Immutable

/**
 * TeX's four math styles. [sizeFactor] scales the glyph size relative to the base size:
 *
 * - [DISPLAY] / [TEXT]: full size (factor `1.0`).
 * - [SCRIPT]: superscripts/subscripts, 70 % of the base size.
 * - [SCRIPTSCRIPT]: scripts of scripts, 50 %.
 */
@Immutable
enum class MathStyle(val sizeFactor: Float) {
    /**
     * DISPLAY and TEXT share factor 1.0, so size alone cannot tell them apart.
     */
    DISPLAY(1.0f),
    TEXT(1.0f),
    SCRIPT(0.7f),
    SCRIPTSCRIPT(0.5f),
}
