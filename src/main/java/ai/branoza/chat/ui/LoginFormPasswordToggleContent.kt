package ai.branoza.chat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Trailing content of the password field: shows the visibility toggle and flips the state on click.
@Suppress(
  "Unused",
  "ktlint:standard:function-naming",
  "ktlint:standard:property-naming",
  "ktlint:standard:filename",
)
private class LoginFormPasswordToggleContent(
  private val palette: LoginPalette,
  private val passwordVisible: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    val visible = passwordVisible.`value`
  // remember keeps the first lambda across recompositions. It reads and writes the MutableState on
  // each call, so it needs no keys.
  PasswordToggle(visible, palette, remember { { passwordVisible.`value` = !passwordVisible.`value` } })
  }
}
