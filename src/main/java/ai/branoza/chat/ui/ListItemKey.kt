package ai.branoza.chat.ui

/**
 * Maps an index to its item's key; the index must lie within items.
 */
private class ListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
