/*
 * Folds server-sent events into one reply: accept routes each event by name, and JSON chunks
 * append content and reasoning deltas while chat.replace swaps the whole content. A "[DONE]" frame
 * sets done, after which every later event is ignored; error events set errored but accepting
 * continues. Bad JSON or content over 2000000 characters throws IncognitoProtocolException.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.SseEvent
import org.json.JSONException
import org.json.JSONObject

/**
 * Incremental accumulator for incognito chat stream chunks: collects answer text and
 * reasoning, tracking a revision counter and done/error state.
 */
internal class IncognitoStreamAccumulator {
    private val text = StringBuilder()
    private val thinking = StringBuilder()

    val content: String get() = text.toString()
    val reasoning: String get() = thinking.toString()
    val hasAnswer: Boolean get() = text.isNotBlank() || thinking.isNotBlank()
    /**
     * Rises by one for each call that changes text or reasoning, so observers can detect updates.
     */
    var revision = 0L
        private set

    var done = false
        private set

    var errored = false
        private set

    fun accept(event: SseEvent) {
        if (done) return
        // Blank data can still flag an error by its event name; otherwise it is dropped.
        if (event.data.isBlank()) {
            if (event.name == "error" || event.name == "chat.error") errored = true
            return
        }
        if (event.data == "[DONE]") {
            done = true
            return
        }

        // Unknown event names are ignored; only message and chat.replace parse their data.
        when (event.name) {
            "error", "chat.error" -> errored = true
            "chat.replace" ->
                replace(stringField(parse(event.data), "content"))
            "message" -> acceptChunk(parse(event.data))
        }
    }

    private fun acceptChunk(value: JSONObject) {
        if (value.has("error")) {
            errored = true
            return
        }
        // Only the first choice's delta is read; a chunk without one adds nothing.
        val delta = value.optJSONArray("choices")
            ?.optJSONObject(0)
            ?.optJSONObject("delta")
            ?: return
        // reasoning_content wins whenever the key exists, even if its value is not a string and
        // yields "".
        appendReasoning(if (delta.has("reasoning_content")) {
            stringField(delta, "reasoning_content")
        } else {
            stringField(delta, "reasoning")
        })
        appendContent(stringField(delta, "content"))
    }

    private fun appendContent(value: String) {
        if (value.isEmpty()) return
        // Content overflow is fatal, whereas reasoning is silently truncated.
        if (text.length + value.length > 2000000) {
            throw IncognitoProtocolException()
        }
        text.append(value)
        revision++
    }

    private fun appendReasoning(value: String) {
        // Reasoning is capped at 200000 characters: with 199990 stored, a 30-character chunk keeps
        // only its first 10.
        if (value.isEmpty() || thinking.length >= 200000) return
        val capped = value.take(200000 - thinking.length)
        if (capped.isEmpty()) return
        thinking.append(capped)
        revision++
    }

    /** `chat.replace` replaces the whole answer text, unlike ordinary deltas. */
    private fun replace(value: String) {
        if (value.length > 2000000) throw IncognitoProtocolException()
        // An identical replacement changes nothing, so revision stays put.
        if (value == text.toString()) return
        text.setLength(0)
        text.append(value)
        revision++
    }

    private fun parse(data: String): JSONObject =
        try {
            JSONObject(data)
        } catch (e: JSONException) {
            throw IncognitoProtocolException()
        }
}

/** The string value of [key], or "" when it is absent, null or not a string. */
private fun stringField(json: JSONObject, key: String): String = json.opt(key) as? String ?: ""
