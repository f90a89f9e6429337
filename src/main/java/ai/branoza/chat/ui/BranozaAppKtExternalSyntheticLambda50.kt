/*
 * Captures eighteen values, among them a List, three Maps, a BranozaPalette and many callbacks. It
 * acts as a one-argument function that receives a LazyListScope, the receiver Compose's lazy lists
 * hand to their content builders.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyListScope

class `BranozaAppKt$$ExternalSyntheticLambda50`(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: Function0<*>?,
    @JvmField val `f$3`: BranozaPalette?,
    @JvmField val `f$4`: String?,
    @JvmField val `f$5`: Map<*, *>?,
    @JvmField val `f$6`: Map<*, *>?,
    @JvmField val `f$7`: String?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Function2<*, *, *>?,
    @JvmField val `f$11`: Map<*, *>?,
    @JvmField val `f$12`: String?,
    @JvmField val `f$13`: Function1<*, *>?,
    @JvmField val `f$14`: Function1<*, *>?,
    @JvmField val `f$15`: Function1<*, *>?,
    @JvmField val `f$16`: Function6<*, *, *, *, *, *, *>?,
    @JvmField val `f$17`: Function4<*, *, *, *, *>?
) : Function1<Any?, Any?> {

    /**
     * The scope is cast to LazyListScope? and passed last, after every captured field; a non-null
     * argument of another type throws ClassCastException.
     */
    override fun invoke(scope: Any?): Any? {
        return BranozaAppKt.`$r8$lambda$lyfXht52gLu95MeE_EnBOp9VXM8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, scope as LazyListScope?)
    }
}
