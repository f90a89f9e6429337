package ai.branoza.chat.data.api

data class SystemEntry(
    val broadcastId: String,
    val notificationId: String?,
    val title: String,
    val body: String,
    val severity: String,
    val publishedAt: String,
    val read: Boolean,
    val ownReaction: String?,
)
