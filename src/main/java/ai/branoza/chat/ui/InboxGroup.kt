/*
 * Pairs a section title with the inbox rows listed under it.
 */
package ai.branoza.chat.ui

data class InboxGroup(val title: String, val rows: List<InboxRow>)
