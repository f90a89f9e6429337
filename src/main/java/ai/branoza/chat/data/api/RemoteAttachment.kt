/*
 * Holds an attachment's id, MIME type, size, URL and optional thumbnail URL.
 */
package ai.branoza.chat.data.api

data class RemoteAttachment(
    val id: String, val mimeType: String, val size: Long,
    val url: String, val thumbUrl: String?
)
