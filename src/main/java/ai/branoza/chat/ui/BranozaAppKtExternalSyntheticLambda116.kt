/*
 * Has the same field layout as the Lambda112 and Lambda115 classes but calls a different
 * BranozaAppKt target. The eighteen captured values are stored as public @JvmField fields and
 * handed over, followed by the Composer and change flags, whenever invoke runs.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.MessageEntity
import androidx.compose.runtime.Composer

class `BranozaAppKt$$ExternalSyntheticLambda116`(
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
     * Argument order matters: the target receives f$0 through f$17 first, then composer, then
     * changed.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        return BranozaAppKt.`$r8$lambda$utNb6ubwEYAnE4KucHEAv_jLK0s`(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, composer as Composer?, changed as Int?)
    }
}
