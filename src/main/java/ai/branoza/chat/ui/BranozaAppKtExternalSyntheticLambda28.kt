/*
 * Captures twenty-three values around a MessageEntity, including a List, a Map, several Strings,
 * callbacks of one, four and six parameters, and three Ints. Whenever invoke runs, it forwards
 * them with the incoming Composer and change flags to a static BranozaAppKt method.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.MessageEntity
import androidx.compose.runtime.Composer

/**
 * The Function6 and Function4 fields are star-projected, so their parameter types are not checked
 * here, and the target decides how to call them.
 */
class `BranozaAppKt$$ExternalSyntheticLambda28`(
    @JvmField val `f$0`: MessageEntity?,
    @JvmField val `f$1`: List<*>?,
    @JvmField val `f$2`: Map<*, *>?,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Function0<*>?,
    @JvmField val `f$5`: Function0<*>?,
    @JvmField val `f$6`: String?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: String?,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: Boolean,
    @JvmField val `f$14`: Function0<*>?,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Function0<*>?,
    @JvmField val `f$17`: String?,
    @JvmField val `f$18`: Function6<*, *, *, *, *, *, *>?,
    @JvmField val `f$19`: Function4<*, *, *, *, *>?,
    @JvmField val `f$20`: Int,
    @JvmField val `f$21`: Int,
    @JvmField val `f$22`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Returns whatever the target returns, with no handling of its own.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return BranozaAppKt.`$r8$lambda$szvao4pBjL2VzexeC6tzdGJZDRY`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, composer as Composer?, changed as Int?)
    }
}
