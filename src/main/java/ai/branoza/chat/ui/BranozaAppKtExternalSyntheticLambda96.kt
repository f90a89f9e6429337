package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Each invoke passes these eight captured values, in this order and unchanged, to
 * BranozaAppKtLambda96 and returns its result.
 */
class BranozaAppKtExternalSyntheticLambda96(
    val text: String,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val otherState: MutableState<*>,
    val coordinator: UiChatCoordinator,
    val label: String,
    val errorState: MutableState<*>,
    val loadingState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = BranozaAppKtLambda96(
        text = this.text,
        scope = this.scope,
        state = this.state,
        otherState = this.otherState,
        coordinator = this.coordinator,
        label = this.label,
        errorState = this.errorState,
        loadingState = this.loadingState,
    )
}
