package ai.branoza.chat.data.api

data class UnreadCount(val count: Int, val personal: Int, val system: Int) {
    fun forTab(audienceKind: String): Int = if (audienceKind == "system") system else personal
}
