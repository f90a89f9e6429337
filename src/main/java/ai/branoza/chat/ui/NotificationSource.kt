/*
 * Declares suspending reads and writes for personal notifications, system entries, unread counts,
 * read marks and reactions, plus one non-suspending settings URL getter.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.Notification
import ai.branoza.chat.data.api.SystemEntry
import ai.branoza.chat.data.api.UnreadCount

/**
 * Read/write seam over the notifications API.
 */
interface NotificationSource {
    suspend fun personal(): List<Notification>?
    suspend fun system(): List<SystemEntry>?
    suspend fun unread(): UnreadCount?
    suspend fun markRead(id: String): Boolean
    suspend fun markAllRead(): Boolean
    /**
     * Personal notifications take a reaction by their own id, while broadcasts below use a
     * broadcast id.
     */
    suspend fun reactNotification(id: String, reaction: String): String?
    suspend fun reactBroadcast(broadcastId: String, reaction: String): String?
    fun notificationSettingsUrl(): String
}
