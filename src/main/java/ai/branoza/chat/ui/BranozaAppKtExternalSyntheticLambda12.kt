/*
 * Binds twenty-one values, mostly Boolean flags and no-argument callbacks plus a Modifier and
 * three trailing Ints, into a two-argument function object. Invoke forwards all of them, then the
 * Composer and change flags, to a static BranozaAppKt method.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Unlike the message-based classes beside it, this one carries no entity, and the Modifier sits
 * just before the three Ints.
 */
class `BranozaAppKt$$ExternalSyntheticLambda12`(
    @JvmField val `f$0`: Function0<*>?,
    @JvmField val `f$1`: Function0<*>?,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Function1<*, *>?,
    @JvmField val `f$5`: Function0<*>?,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Function0<*>?,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Function0<*>?,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: Function0<*>?,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Function0<*>?,
    @JvmField val `f$16`: Function0<*>?,
    @JvmField val `f$17`: Modifier?,
    @JvmField val `f$18`: Int,
    @JvmField val `f$19`: Int,
    @JvmField val `f$20`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * A wrong-typed non-null argument makes the cast throw before the target runs.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return BranozaAppKt.`$r8$lambda$ZwjWKk6_WK3w1rl9nlUEU5BIrD8`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, composer as Composer?, changed as Int?)
    }
}
