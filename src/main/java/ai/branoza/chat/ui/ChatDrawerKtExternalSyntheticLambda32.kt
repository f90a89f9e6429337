package ai.branoza.chat.ui

import ai.branoza.chat.data.api.PlanLimits
import ai.branoza.chat.data.api.ProfileSummary
import ai.branoza.chat.data.api.UsageMode
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds 32 values for drawerLambda32: eight Function0 actions, seven Function1 handlers, four
 * strings and five ints, including count and the four masks.
 */
class ChatDrawerKtExternalSyntheticLambda32(
    val firstList: List<*>,
    val secondList: List<*>,
    val firstText: String,
    val secondText: String,
    val firstHandler: Function1<*, *>,
    val firstFlag: Boolean,
    val thirdText: String,
    val firstAction: Function0<*>,
    val secondHandler: Function1<*, *>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
    val fifthHandler: Function1<*, *>,
    val summary: ProfileSummary,
    val count: Int,
    val limits: PlanLimits,
    val mode: UsageMode,
    val secondFlag: Boolean,
    val fourthText: String,
    val fourthAction: Function0<*>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val sixthHandler: Function1<*, *>,
    val seventhHandler: Function1<*, *>,
    val eighthAction: Function0<*>,
    val modifier: Modifier,
    val firstMask: Int,
    val secondMask: Int,
    val thirdMask: Int,
    val fourthMask: Int,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? {
        // All 32 fields are forwarded in declaration order, then composer and changed. Because so
        // many share a type, any reordering compiles and mis-wires callbacks.
        return drawerLambda32(firstList, secondList, firstText, secondText, firstHandler, firstFlag, thirdText, firstAction, secondHandler, secondAction, thirdAction, thirdHandler, fourthHandler, fifthHandler, summary, count, limits, mode, secondFlag, fourthText, fourthAction, fifthAction, sixthAction, seventhAction, sixthHandler, seventhHandler, eighthAction, modifier, firstMask, secondMask, thirdMask, fourthMask, composer, changed)
    }
}
