package ai.branoza.chat.ui

import ai.branoza.chat.data.api.Notification

/** A notification card plus how many times it repeats. */
data class InboxRow(val item: Notification, val repeat: Int)
