/*
 * Packages eighteen values about one message into a function object with the (Composer, Int) shape
 * that Compose uses for composable content, so the same values reach a static BranozaAppKt method
 * every time invoke runs.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.MessageEntity
import androidx.compose.runtime.Composer

/**
 * Fields are public JVM fields without getters, and nothing reassigns them after construction.
 */
class `BranozaAppKt$$ExternalSyntheticLambda117`(
    @JvmField val `f$0`: MessageEntity?,
    @JvmField val `f$1`: MessagePresentation?,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Function0<*>?,
    @JvmField val `f$4`: Function0<*>?,
    @JvmField val `f$5`: String?,
    @JvmField val `f$6`: Function1<*, *>?,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Function0<*>?,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: Function0<*>?,
    @JvmField val `f$13`: Boolean,
    @JvmField val `f$14`: Function0<*>?,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Returns the target's result unchanged; nothing is cached between calls.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return BranozaAppKt.`$r8$lambda$M33ngJumgVjtbQtCXw8krXdxM64`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer as Composer?, changed as Int?)
    }
}
