package ai.branoza.chat.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation

// Re-invokes the login form field with its captured arguments.
@Suppress(
  "Unused",
  "ktlint:standard:function-naming",
  "ktlint:standard:property-naming",
)
/**
 * Holds every argument of one loginFormField call so the field can be invoked again with identical
 * inputs. The properties must match that function's parameters one for one.
 */
internal class LoginFormLambda13(
  private val value: String,
  private val onValueChange: (String) -> Unit,
  private val label: String,
  private val placeholder: String,
  private val glyph: LoginGlyph,
  private val minLines: Int,
  private val maxLines: Int,
  private val isError: Boolean,
  private val onTrailingClick: () -> Unit,
  private val modifier: Modifier,
  private val visualTransformation: VisualTransformation,
  private val keyboardType: Int,
  private val tint: Long,
  private val trailingContent: Function2<Composer?, Int, Unit>,
  private val changed: Int,
  private val changed1: Int,
  private val defaults: Int,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(composer: Composer?, flags: Int) {
    // Arguments are positional and several share a type (label and placeholder are String;
    // minLines, maxLines and keyboardType are Int), so a swap would still compile.
    loginFormField(value, onValueChange, label, placeholder, glyph, minLines, maxLines, isError, onTrailingClick, modifier, visualTransformation, keyboardType, tint, trailingContent, changed, changed1, defaults, composer, flags)
  }
}
