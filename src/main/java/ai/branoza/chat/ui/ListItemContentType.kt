package ai.branoza.chat.ui

/**
 * Maps an index to its item's content type; the index must lie within items.
 */
private class ListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
