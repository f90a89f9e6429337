package ai.branoza.chat.ui

class BranozaAppKtTranscriptLambda314Lambda313InlinedItemsDefault2(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException unless index lies within items.
        return key(items[index])
    }
}
