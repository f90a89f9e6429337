/*
 * Implements NotificationSource by forwarding each call to AuthSession extension functions,
 * unwrapping list payloads while keeping the API's null results.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.api.Notification
import ai.branoza.chat.data.api.BranozaLinks
import ai.branoza.chat.data.api.SystemEntry
import ai.branoza.chat.data.api.UnreadCount
import ai.branoza.chat.data.api.loadNotifications
import ai.branoza.chat.data.api.loadSystemTimeline
import ai.branoza.chat.data.api.loadUnreadCount
import ai.branoza.chat.data.api.markAllNotificationsRead
import ai.branoza.chat.data.api.markNotificationRead
import ai.branoza.chat.data.api.setBroadcastReaction
import ai.branoza.chat.data.api.setNotificationReaction

/**
 * Live notification source: every call delegates to the account API of the
 * given session. A null result means the request yielded nothing.
 */
class SessionNotificationSource(private val session: AuthSession) : NotificationSource {
    override suspend fun unread(): UnreadCount? = session.loadUnreadCount()

    /**
     * Requests only the personal feed; a null response stays null rather than becoming an empty
     * list.
     */
    override suspend fun personal(): List<Notification>? = session.loadNotifications("personal")?.items

    /**
     * Yields the timeline's entries, or null when the load returns nothing.
     */
    override suspend fun system(): List<SystemEntry>? = session.loadSystemTimeline()?.entries

    /**
     * The boolean from the session call passes through unchanged.
     */
    override suspend fun markAllRead(): Boolean = session.markAllNotificationsRead()

    override suspend fun markRead(id: String): Boolean = session.markNotificationRead(id)

    /**
     * Returns whatever string the session call produces, or null.
     */
    override suspend fun reactNotification(id: String, reaction: String): String? =
        session.setNotificationReaction(id, reaction)

    override suspend fun reactBroadcast(broadcastId: String, reaction: String): String? =
        session.setBroadcastReaction(broadcastId, reaction)

    /**
     * Built by BranozaLinks from the session's baseUrl, so it points at the same server as the
     * other calls.
     */
    override fun notificationSettingsUrl(): String = BranozaLinks.notificationSettings(session.baseUrl)
}
