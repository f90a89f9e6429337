/*
 * Pairs one section title with the chats listed under it.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity

internal data class ChatSection(val title: String, val chats: List<ChatEntity>)
