/*
 * Holds twenty-five values, including two Lists, three Maps, Strings, callbacks of one to six
 * parameters, a Modifier and four trailing Ints. It exposes them as a (Composer, Int) function
 * object whose invoke forwards everything to a static BranozaAppKt method.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * All fields are public JVM fields fixed at construction, so a caller that needs different values
 * must build a new instance.
 */
class `BranozaAppKt$$ExternalSyntheticLambda51`(
    @JvmField val `f$0`: List<*>?,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: Map<*, *>?,
    @JvmField val `f$3`: Map<*, *>?,
    @JvmField val `f$4`: Map<*, *>?,
    @JvmField val `f$5`: String?,
    @JvmField val `f$6`: String?,
    @JvmField val `f$7`: Function1<*, *>?,
    @JvmField val `f$8`: Function1<*, *>?,
    @JvmField val `f$9`: Function1<*, *>?,
    @JvmField val `f$10`: Function6<*, *, *, *, *, *, *>?,
    @JvmField val `f$11`: Function4<*, *, *, *, *>?,
    @JvmField val `f$12`: List<*>?,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: String?,
    @JvmField val `f$16`: Function1<*, *>?,
    @JvmField val `f$17`: Function1<*, *>?,
    @JvmField val `f$18`: Function2<*, *, *>?,
    @JvmField val `f$19`: Function0<*>?,
    @JvmField val `f$20`: Modifier?,
    @JvmField val `f$21`: Int,
    @JvmField val `f$22`: Int,
    @JvmField val `f$23`: Int,
    @JvmField val `f$24`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Composer and changed are appended after f$24, matching the target's parameter order.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return BranozaAppKt.`$r8$lambda$CZapQKQYlrxe81ScBZ42_sEQVwo`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, composer as Composer?, changed as Int?)
    }
}
