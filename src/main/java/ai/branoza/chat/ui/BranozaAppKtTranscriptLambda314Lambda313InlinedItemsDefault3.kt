package ai.branoza.chat.ui

class BranozaAppKtTranscriptLambda314Lambda313InlinedItemsDefault3(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException unless index lies within items.
        return contentType(items[index])
    }
}
