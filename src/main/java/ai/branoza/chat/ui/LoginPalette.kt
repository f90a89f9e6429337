package ai.branoza.chat.ui

import androidx.compose.ui.graphics.Color

/**
 * Carries every colour the login form paints.
 */
internal data class LoginPalette(
  val background: Color,
  val card: Color,
  val input: Color,
  val border: Color,
  val borderFocus: Color,
  val textPrimary: Color,
  val muted: Color,
  val placeholder: Color,
  val amber: Color,
  val amberText: Color,
  val onAmber: Color,
  val disabledSurface: Color,
  val disabledLabel: Color,
  val error: Color,
  val markSurface: Color,
)
