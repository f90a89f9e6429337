/*
 * Folds server-sent chat events into one reply: answer text, optional reasoning, a status line, an
 * error message and a final outcome. Frames must reach accept in arrival order. After a "[DONE]"
 * sentinel or a terminal message, later frames are ignored. Each visible change bumps a revision
 * counter, so observers can spot updates without comparing strings, and bad JSON or identifiers
 * surface as IOException.
 */
package ai.branoza.chat.data.api

import java.io.IOException
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

class ChatStreamReducer(
    private val maxContentChars: Int = 2_000_000,
    private val maxReasoningChars: Int = MAX_REASONING_CHARS,
) {
    private val text = StringBuilder()
    private val thinking = StringBuilder()
    private var errorSeen = false
    private var done = false
    private var terminal: StreamOutcome.Terminal? = null
    var statusText: String? = null
        private set
    var errorMessage: String? = null
        private set
    internal var statusRevision: Long = 0L
        private set
    internal var contentRevision: Long = 0L
        private set
    internal var reasoningRevision: Long = 0L
        private set

    val content: String get() = text.toString()
    /**
     * Reasoning made only of whitespace is reported as null.
     */
    val reasoning: String? get() = thinking.toString().takeIf { it.isNotBlank() }
    /**
     * A terminal message wins; "[DONE]" without one yields Unknown.
     */
    val outcome: StreamOutcome get() = terminal ?: if (done) StreamOutcome.Unknown else StreamOutcome.InProgress

    fun accept(event: SseEvent) {
        if (done || terminal != null) return
        if (event.data == "[DONE]") {
            done = true
            return
        }
        try {
            val json = JSONObject(event.data)
            when (event.name) {
                "chat.model.status" -> {
                    // The name is trimmed and cut to 64 characters, and an empty name leaves the
                    // status and its revision untouched.
                    val name = json.optString("display_name", "").trim().take(64)
                    if (name.isNotEmpty()) {
                        statusText = if (json.optString("stage") == "unavailable") {
                            "$name недоступна — переключаюсь…"
                        } else {
                            "Пробую $name…"
                        }
                        statusRevision += 1
                    }
                }
                "chat.replace" -> replace(json.getString("content"))
                "chat.error" -> {
                    errorSeen = true
                    // A blank error text becomes null, and a longer one is cut to 2048 characters.
                    errorMessage = json.optString("error").takeIf { it.isNotBlank() }?.take(2048)
                }
                "message" -> {
                    val delta = json.optJSONArray("choices")?.optJSONObject(0)
                        ?.optJSONObject("delta")
                    if (delta != null) {
                        // Reasoning is applied before content, so a content overflow still keeps
                        // that frame's reasoning.
                        appendReasoning(delta.optString("reasoning", ""))
                        append(delta.optString("content", ""))
                    }
                    // A message is terminal only with a non-null id and an is_error key. UUID
                    // parsing rejects ids that are not UUIDs through IllegalArgumentException, and
                    // a non-boolean is_error through JSONException.
                    if (json.has("assistant_message_id") && !json.isNull("assistant_message_id") &&
                        json.has("is_error")
                    ) {
                        // An earlier chat.error frame marks the final message as failed too
                        terminal = StreamOutcome.Terminal(
                            assistantMessageId = UUID.fromString(
                                json.getString("assistant_message_id"),
                            ).toString(),
                            failed = (json.get("is_error") as? Boolean
                                ?: throw JSONException("Invalid terminal status")) || errorSeen,
                        )
                    }
                }
            }
        } catch (cause: JSONException) {
            throw IOException("Malformed chat stream frame", cause)
        } catch (cause: IllegalArgumentException) {
            throw IOException("Invalid chat stream identifier", cause)
        }
    }

    private fun append(value: String) {
        // The sum is widened to Long so it cannot overflow; with 1,999,990 chars held, a 20-char
        // delta exceeds 2,000,000 and throws.
        if (text.length.toLong() + value.length > maxContentChars) {
            throw IOException("Chat response too large")
        }
        if (value.isNotEmpty()) {
            text.append(value)
            contentRevision += 1
        }
    }

    private fun appendReasoning(value: String) {
        if (value.isEmpty()) return
        // Unlike content, overflowing reasoning is dropped silently and whole, so the stream keeps
        // going.
        if (thinking.length.toLong() + value.length > maxReasoningChars) return
        thinking.append(value)
        reasoningRevision += 1
    }

    private fun replace(value: String) {
        if (value.length > maxContentChars) throw IOException("Chat response too large")
        // Replacing with identical text leaves contentRevision unchanged.
        if (text.toString() != value) {
            text.setLength(0)
            text.append(value)
            contentRevision += 1
        }
    }
}
