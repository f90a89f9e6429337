package ai.branoza.chat.data.api

import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/** Wraps this body so OkHttp treats it as one-shot and never retransmits it. */
internal fun RequestBody.singleAttempt(): RequestBody = object : RequestBody() {
    override fun contentType() = this@singleAttempt.contentType()

    override fun contentLength() = this@singleAttempt.contentLength()

    override fun writeTo(sink: BufferedSink) = this@singleAttempt.writeTo(sink)

    // One-shot bodies are not replayed by OkHttp on retry, so a chat message cannot be posted
    // twice by a transparent retry.
    override fun isOneShot() = true
}

/**
 * The payload is posted once, and the response is requested as a server-sent event stream.
 */
internal fun buildChatSendRequest(
    url: HttpUrl,
    token: String,
    payload: String,
): Request =
    Request.Builder()
        .url(url)
        .header("Authorization", "Bearer $token")
        .header("Accept", "text/event-stream")
        .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()).singleAttempt())
        .build()
