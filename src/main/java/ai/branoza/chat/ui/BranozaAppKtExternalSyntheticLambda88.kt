/*
 * Bundles three Strings, a CoroutineScope, six MutableState holders and a UiChatCoordinator into a
 * no-argument callback whose invoke forwards them unchanged, in constructor order, to a static
 * BranozaAppKt method.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class `BranozaAppKt$$ExternalSyntheticLambda88`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: CoroutineScope?,
    @JvmField val `f$2`: MutableState<*>?,
    @JvmField val `f$3`: MutableState<*>?,
    @JvmField val `f$4`: MutableState<*>?,
    @JvmField val `f$5`: MutableState<*>?,
    @JvmField val `f$6`: MutableState<*>?,
    @JvmField val `f$7`: UiChatCoordinator?,
    @JvmField val `f$8`: String?,
    @JvmField val `f$9`: String?,
    @JvmField val `f$10`: MutableState<*>?
) : Function0<Any?> {

    /**
     * The MutableState references are fixed, but the values they hold can differ between calls.
     */
    override fun invoke(): Any? {
        return BranozaAppKt.`$r8$lambda$S1pMKdRvXciFj6fdMrgkZgqlN_Y`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`)
    }
}
