/*
 * Inbox screen state kept in Compose snapshot state, so composables reading a property recompose
 * when it is reassigned.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.Notification
import ai.branoza.chat.data.api.SystemEntry
import ai.branoza.chat.data.api.UnreadCount
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class InboxState {
    /**
     * Starts on the personal tab.
     */
    var tab by mutableStateOf(InboxTab.PERSONAL)
    /** Personal list — `null` until first load. */
    var personal by mutableStateOf<List<Notification>?>(null)
    /**
     * Starts null, like personal.
     */
    var system by mutableStateOf<List<SystemEntry>?>(null)
    var unread by mutableStateOf<UnreadCount?>(null)
    /**
     * Loading and failure are separate flags and both start false.
     */
    var loading by mutableStateOf(false)
    var failed by mutableStateOf(false)
    var detail by mutableStateOf<NotificationDetail?>(null)
    var markingAll by mutableStateOf(false)
    var reactingId by mutableStateOf<String?>(null)
    /**
     * Starts at 0.
     */
    var reloadKey by mutableStateOf(0)
}
