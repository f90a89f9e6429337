package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures drawerLambda21's arguments for repeated calls; firstMask, secondMask and thirdMask go
 * through unchanged.
 */
class ChatDrawerKtExternalSyntheticLambda21(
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
        // Keep this order matched to drawerLambda21. Five Function1 handlers are interchangeable
        // by type, so a mix-up is not caught at compile time.
        return drawerLambda21(firstList, secondList, firstText, secondText, listState, firstHandler, secondHandler, thirdHandler, fourthHandler, fifthHandler, modifier, firstMask, secondMask, thirdMask, composer, changed)
    }
}
