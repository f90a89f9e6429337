package ai.branoza.chat.ui

/** Default content type for items: none. */
object BranozaAppKtTranscriptLambda314Lambda313InlinedItemsDefault1 : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets null as its content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
