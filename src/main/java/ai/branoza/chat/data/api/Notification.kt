package ai.branoza.chat.data.api

/**
 * readAt, createdAt, ownReaction and the action fields have defaults, so they may be omitted.
 */
data class Notification(
    val id: String,
    val category: String,
    val severity: String,
    val audienceKind: String,
    val title: String,
    val body: String,
    val read: Boolean,
    val readAt: String? = null,
    val createdAt: String = "",
    /** This user's own reaction, or null when they haven't reacted. */
    val ownReaction: String? = null,
    /** Optional action destination. */
    val actionUrl: String? = null,
    val actionLabel: String? = null,
)
