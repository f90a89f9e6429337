package ai.branoza.chat.ui

// Default content type for chat items: always null.
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
