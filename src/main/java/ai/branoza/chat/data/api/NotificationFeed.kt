package ai.branoza.chat.data.api

/** A page of notifications plus the total count. */
data class NotificationFeed(val items: List<Notification>, val total: Int)
