/*
 * Captures a CoroutineScope, five MutableState holders and a UiChatCoordinator as a no-argument
 * callback. Invoke hands them to a static BranozaAppKt method and returns its result.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class `BranozaAppKt$$ExternalSyntheticLambda57`(
    @JvmField val `f$0`: CoroutineScope?,
    @JvmField val `f$1`: MutableState<*>?,
    @JvmField val `f$2`: MutableState<*>?,
    @JvmField val `f$3`: MutableState<*>?,
    @JvmField val `f$4`: MutableState<*>?,
    @JvmField val `f$5`: UiChatCoordinator?,
    @JvmField val `f$6`: MutableState<*>?
) : Function0<Any?> {

    override fun invoke(): Any? {
        return BranozaAppKt.`$r8$lambda$LoeLp9_rX6y9LvoH4ml_PojaDLc`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`)
    }
}
