package ai.branoza.chat.ui

/**
 * Adapts a per-item key function to lookup by list index.
 */
private class ModelItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * The index must be within items, otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
