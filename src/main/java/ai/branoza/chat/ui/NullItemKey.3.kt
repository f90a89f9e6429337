package ai.branoza.chat.ui

/**
 * Yields null for any item, whatever its type or value.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
