package ai.branoza.chat.ui

/**
 * The details of a single notification; [system] marks a system broadcast.
 */
data class NotificationDetail(
    val id: String,
    val system: Boolean,
    val title: String,
    val body: String,
    val severity: String,
    val category: String,
    val createdAt: String,
    val read: Boolean,
    val reaction: String?,
    val actionUrl: String?,
    val actionLabel: String?,
)
