/*
 * Converts between JSON text frames and VoiceMessage values. parse checks the frame's size, its
 * JSON syntax and each type's required fields, and throws VoiceProtocolException with a short
 * reason on any mismatch. startFrame, stopFrame and cancelFrame build the outgoing frames. The
 * private JSONObject helpers read fields strictly, so a field of the wrong type counts as missing.
 */
package ai.branoza.chat.data.api

import org.json.JSONObject

object VoiceProtocol {
    /**
     * The limit counts the raw text's UTF-16 characters and is checked before any JSON parsing.
     */
    const val MAX_FRAME_CHARS = 1_000_000
    /**
     * The start frame cap is counted in UTF-8 bytes, so it is 8192 bytes.
     */
    const val MAX_START_BYTES = 8 * 1024
    private const val DEFAULT_FINAL_TIMEOUT_SECONDS = 120.0

    @Throws(VoiceProtocolException::class)
    fun parse(text: String?): VoiceMessage {
        if (text == null) throw VoiceProtocolException("missing frame")
        if (text.length > MAX_FRAME_CHARS) throw VoiceProtocolException("oversized frame")
        val value = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw VoiceProtocolException("invalid json")
        }
        // The type must equal one of these strings exactly; a numeric or missing type falls
        // through to unknown type.
        return when (value.opt("type")) {
            "loading" -> VoiceMessage.Loading
            "ready" -> VoiceMessage.Ready(
                maxDurationSeconds = value.integer("max_duration_seconds")?.takeIf { it > 0 }
                    ?: throw VoiceProtocolException("invalid ready"),
                finalTimeoutSeconds = value.number("final_timeout_seconds")
                    ?.takeIf { value.has("final_timeout_seconds") && it > 0 && it <= 600 }
                    ?: if (value.has("final_timeout_seconds")) {
                        // A timeout that is present but non-numeric, non-positive or above 600
                        // throws; for example 600 passes and 600.5 throws, while an absent key
                        // yields 120.0.
                        throw VoiceProtocolException("invalid final timeout")
                    } else {
                        DEFAULT_FINAL_TIMEOUT_SECONDS
                    },
            )
            "transcript" -> VoiceMessage.Transcript(
                committed = value.string("committed") ?: throw VoiceProtocolException("invalid transcript"),
                partial = value.string("partial") ?: throw VoiceProtocolException("invalid transcript"),
                revision = value.integer("revision")
                    ?.takeIf { it >= 0 }
                    ?: throw VoiceProtocolException("invalid revision"),
            )
            "complete" -> run {
                // Both text fields must be JSON strings; edits and metrics are only validated and
                // are not kept in Complete.
                val text = value.string("text") ?: throw VoiceProtocolException("invalid complete")
                val rawText = value.string("raw_text") ?: throw VoiceProtocolException("invalid complete")
                // A complete frame must also carry edits and a metrics object.
                if (value.opt("edits") == null || value.opt("metrics") !is JSONObject) {
                    throw VoiceProtocolException("invalid complete")
                }
                VoiceMessage.Complete(text, rawText)
            }
            "error" -> VoiceMessage.Error(
                code = value.string("code") ?: throw VoiceProtocolException("invalid error"),
                message = value.string("message") ?: throw VoiceProtocolException("invalid error"),
            )
            else -> throw VoiceProtocolException("unknown type")
        }
    }

    @Throws(VoiceProtocolException::class)
    fun startFrame(token: String, languageHint: String?, quality: String): String {
        // A blank token fails with IllegalArgumentException from require, not with
        // VoiceProtocolException.
        require(token.isNotBlank()) { "token required" }
        val payload = JSONObject()
            .put("type", "start")
            .put("token", token)
            .put("language", JSONObject.NULL)
            .put("quality", quality)
        // language is always sent as JSON null, and language_hint is added only when a hint is
        // given.
        languageHint?.let { payload.put("language_hint", it) }
        val encoded = payload.toString()
        // Non-ASCII characters in the token or hint count as several bytes toward the limit.
        if (encoded.toByteArray(Charsets.UTF_8).size > MAX_START_BYTES) {
            throw VoiceProtocolException("oversized start frame")
        }
        return encoded
    }

    fun stopFrame(): String = """{"type":"stop"}"""

    fun cancelFrame(): String = """{"type":"cancel"}"""

    /**
     * There is no coercion: a number or null under the key yields null, which callers treat as
     * invalid.
     */
    private fun JSONObject.string(key: String): String? = opt(key) as? String

    /**
     * NaN, infinite and non-numeric values all return null.
     */
    private fun JSONObject.number(key: String): Double? = (opt(key) as? Number)
        ?.toDouble()
        ?.takeIf { it.isFinite() }

    private fun JSONObject.integer(key: String): Int? {
        val raw = number(key) ?: return null
        // Only whole values from 0 to Int.MAX_VALUE pass; for example 3.0 gives 3, while 3.5 or -1
        // give null, so a revision of 2.5 is rejected.
        if (raw < 0 || raw > Int.MAX_VALUE || raw % 1.0 != 0.0) return null
        return raw.toInt()
    }
}
