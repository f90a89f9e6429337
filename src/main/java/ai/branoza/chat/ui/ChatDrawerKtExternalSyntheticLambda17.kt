package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument drawerLambda17 needs, so the same call can be run again with each new
 * Composer and changed value.
 */
class ChatDrawerKtExternalSyntheticLambda17(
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
        // Order must match drawerLambda17's parameters exactly. Five Function1 handlers and two
        // strings share types, so a swap still compiles.
        return drawerLambda17(firstList, secondList, firstText, secondText, listState, firstHandler, secondHandler, thirdHandler, fourthHandler, fifthHandler, modifier, firstMask, secondMask, thirdMask, composer, changed)
    }
}
