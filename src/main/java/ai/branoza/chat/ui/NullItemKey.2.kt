package ai.branoza.chat.ui

/** Gives no value for any item. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Every item maps to null, whatever its type, null items included.
     */
    override fun invoke(item: Any?): Any? = null
}
