/*
 * Captures a ChatEntity, a List, two Strings, a CoroutineScope, six MutableState holders and a
 * UiChatCoordinator. As a no-argument callback, it passes all twelve to a static BranozaAppKt
 * method when invoked.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class `BranozaAppKt$$ExternalSyntheticLambda91`(
    @JvmField val `f$0`: String?,
    @JvmField val `f$1`: ChatEntity?,
    @JvmField val `f$2`: List<*>?,
    @JvmField val `f$3`: CoroutineScope?,
    @JvmField val `f$4`: MutableState<*>?,
    @JvmField val `f$5`: MutableState<*>?,
    @JvmField val `f$6`: MutableState<*>?,
    @JvmField val `f$7`: UiChatCoordinator?,
    @JvmField val `f$8`: String?,
    @JvmField val `f$9`: MutableState<*>?,
    @JvmField val `f$10`: MutableState<*>?,
    @JvmField val `f$11`: MutableState<*>?
) : Function0<Any?> {

    /**
     * Nothing is computed here; the target's return value is passed straight back.
     */
    override fun invoke(): Any? {
        return BranozaAppKt.`$r8$lambda$FveV_0s6hpV97kdJUhZO4Y9GyU8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`)
    }
}
