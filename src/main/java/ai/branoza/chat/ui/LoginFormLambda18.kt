package ai.branoza.chat.ui

import androidx.compose.runtime.Composer

// Re-invokes the login form body with its captured arguments.
@Suppress(
  "Unused",
  "ktlint:standard:function-naming",
  "ktlint:standard:property-naming",
)
class LoginFormLambda18(
  private val email: String,
  private val onEmailChange: (String) -> Unit,
  private val password: String,
  private val onPasswordChange: (String) -> Unit,
  private val confirmation: String,
  private val onConfirmationChange: (String) -> Unit,
  private val isLoading: Boolean,
  private val isEnabled: Boolean,
  private val message: String?,
  private val onSignIn: () -> Unit,
  private val onForgotPassword: () -> Unit,
  private val onCreateAccount: () -> Unit,
  private val changed: Int,
  private val defaults: Int,
) : Function2<Composer?, Int, Unit> {
  override operator fun invoke(composer: Composer?, flags: Int) {
    // Email, password and confirmation are all String with matching (String) -> Unit callbacks,
    // and the three actions share one type. A reordering here would compile silently.
    loginFormBody(email, onEmailChange, password, onPasswordChange, confirmation, onConfirmationChange, isLoading, isEnabled, message, onSignIn, onForgotPassword, onCreateAccount, changed, defaults, composer, flags)
  }
}
