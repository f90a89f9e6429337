/*
 * Builds authorised PATCH requests that pin a chat, rename a chat and rate a message, each at a
 * path resolved under the API base. Every id goes through requireUuid, so a malformed id throws
 * before a request is built.
 */
package ai.branoza.chat.data.api

import java.util.UUID
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

/**
 * UUID.fromString throws IllegalArgumentException on bad input. The round trip gives the lowercase
 * canonical form, so an upper-case id appears lowercase in the path.
 */
private fun requireUuid(value: String): String = UUID.fromString(value).toString()

/**
 * pinned is written straight into the body as the JSON literal true or false.
 */
internal fun pinChatRequest(
    baseUrl: HttpUrl,
    chatServerId: String,
    pinned: Boolean,
    accessToken: String,
): Request =
    Request.Builder()
        .url(requireNotNull(baseUrl.resolve("chat/${requireUuid(chatServerId)}/pin")))
        .header("Authorization", "Bearer $accessToken")
        .patch("""{"pinned":$pinned}""".toRequestBody(JSON_MEDIA))
        .build()

/**
 * Rename a chat. A blank title is rejected before allocating a request.
 */
internal fun renameChatRequest(
    baseUrl: HttpUrl,
    chatServerId: String,
    title: String,
    accessToken: String,
): Request =
    if (title.isBlank()) {
        throw IllegalArgumentException("Empty title")
    } else {
        // The title is put through JSONObject, so quotes and control characters in it are escaped.
        Request.Builder()
            .url(requireNotNull(baseUrl.resolve("chat/${requireUuid(chatServerId)}")))
            .header("Authorization", "Bearer $accessToken")
            .patch(JSONObject().put("title", title).toString().toRequestBody(JSON_MEDIA))
            .build()
    }

/**
 * Set (`like`/`dislike`) or clear (`null`) a message's rating.
 */
internal fun rateMessageRequest(
    baseUrl: HttpUrl,
    messageServerId: String,
    rating: String?,
    accessToken: String,
): Request {
    require(rating == null || rating == "like" || rating == "dislike") { "Unsupported rating" }
    // The body is built by hand; this needs no escaping only because require allows just two
    // literals. "like" gives {"rating":"like"}, and null gives {"rating":null}.
    val body = """{"rating":${if (rating == null) "null" else "\"$rating\""}}"""
    return Request.Builder()
        .url(requireNotNull(baseUrl.resolve("chat/messages/${requireUuid(messageServerId)}/rating")))
        .header("Authorization", "Bearer $accessToken")
        .patch(body.toRequestBody(JSON_MEDIA))
        .build()
}
