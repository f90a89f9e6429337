package ai.branoza.chat.ui

object DrawerChatListKeyLambda : (Any?) -> Nothing? {
    /**
     * Always null; used as a lazy-list key, that means position-based keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
