package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyListScope

class ChatDrawerKtExternalSyntheticLambda20(
    val firstList: List<*>,
    val firstText: String,
    val secondList: List<*>,
    val thirdList: List<*>,
    val secondText: String,
    val firstHandler: Function1<*, *>,
    val secondHandler: Function1<*, *>,
    val thirdHandler: Function1<*, *>,
    val fourthHandler: Function1<*, *>,
) : (LazyListScope) -> Any? {
    /**
     * Fields go in declaration order with scope last. Three lists, two strings and four handlers
     * share types, so swaps still compile.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return drawerLambda20(firstList, firstText, secondList, thirdList, secondText, firstHandler, secondHandler, thirdHandler, fourthHandler, scope)
    }
}
