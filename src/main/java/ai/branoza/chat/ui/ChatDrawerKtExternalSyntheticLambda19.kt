package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds drawerLambda19's arguments so the call can be repeated with a fresh Composer; the three
 * masks are passed through unchanged.
 */
class ChatDrawerKtExternalSyntheticLambda19(
    val firstList: List<*>,
    val secondList: List<*>,
    val firstText: String,
    val secondText: String,
    val listState: LazyListState,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
    val fifthHandler: Function1<*, *>,
    val modifier: Modifier,
    val firstMask: Int,
    val secondMask: Int,
    val thirdMask: Int,
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, changed: Int): Any? {
        // Arguments follow declaration order, with composer and changed last. Same-typed handlers
        // mean a reordering compiles and silently mis-wires callbacks.
        return drawerLambda19(firstList, secondList, firstText, secondText, listState, firstHandler, secondHandler, thirdHandler, fourthHandler, fifthHandler, modifier, firstMask, secondMask, thirdMask, composer, changed)
    }
}
