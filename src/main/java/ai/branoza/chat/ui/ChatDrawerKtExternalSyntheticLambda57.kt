package ai.branoza.chat.ui

import ai.branoza.chat.data.api.PlanLimits
import ai.branoza.chat.data.api.ProfileSummary
import ai.branoza.chat.data.api.UsageMode
import androidx.compose.runtime.Composer

/**
 * Holds the 17 values drawerLambda57 takes before composer and changed, six of them Function0
 * actions.
 */
class ChatDrawerKtExternalSyntheticLambda57(
    val firstText: String,
    val summary: ProfileSummary,
    val count: Int,
    val limits: PlanLimits,
    val mode: UsageMode,
    val flag: Boolean,
    val secondText: String,
    val firstAction: Function0<*>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val fifthAction: Function0<*>,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val sixthAction: Function0<*>,
    val firstMask: Int,
    val secondMask: Int,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? {
        // Order must match drawerLambda57. The six actions and two handlers are indistinguishable
        // by type, so swaps compile silently.
        return drawerLambda57(firstText, summary, count, limits, mode, flag, secondText, firstAction, secondAction, thirdAction, fourthAction, fifthAction, firstHandler, secondHandler, sixthAction, firstMask, secondMask, composer, changed)
    }
}
