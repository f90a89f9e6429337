/*
 * Captures two Strings, a CoroutineScope, three MutableState holders and a UiChatCoordinator as a
 * one-argument callback that takes a String.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class `BranozaAppKt$$ExternalSyntheticLambda93`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: CoroutineScope?,
    @JvmField val `f$2`: MutableState<*>?,
    @JvmField val `f$3`: MutableState<*>?,
    @JvmField val `f$4`: UiChatCoordinator?,
    @JvmField val `f$5`: String?,
    @JvmField val `f$6`: MutableState<*>?
) : Function1<Any?, Any?> {

    /**
     * The argument is cast to String? and passed after the seven fields; any other non-null type
     * throws ClassCastException.
     */
    override fun invoke(value: Any?): Any? {
        return BranozaAppKt.`$r8$lambda$CziFTZM4lg6bpITIDUF2Ax3ccNE`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, value as String?)
    }
}
