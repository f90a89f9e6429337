/*
 * One dispatched server-sent event: its type, joined data, and id.
 */
package ai.branoza.chat.data.api

data class SseEvent(val name: String, val data: String, val id: String?)
