/*
 * Reads a server-sent event stream one character at a time, splitting lines on LF, CR or CRLF and
 * collecting field lines into a pending event. A blank line dispatches the pending event to the
 * callback, and lines starting with a colon are skipped. Line and event sizes are capped, and
 * going past either cap throws SseLimitException. The InputStream overload decodes strict UTF-8,
 * so malformed bytes make the reader throw instead of being replaced.
 */
package ai.branoza.chat.data.api

import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

class SseParser(
    private val maxLineChars: Int = 256 * 1024,
    private val maxEventChars: Int = 2 * 1024 * 1024,
) {
    init {
        // The event cap may not be smaller than the line cap.
        require(maxLineChars > 0 && maxEventChars >= maxLineChars)
    }

    fun parse(input: InputStream, onEvent: (SseEvent) -> Unit) = parse(
        InputStreamReader(
            input,
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT),
        ),
        onEvent,
    )

    fun parse(reader: Reader, onEvent: (SseEvent) -> Unit) {
        val line = StringBuilder()
        val data = StringBuilder()
        var event = ""
        var id: String? = null
        // Survives across events, so an event without its own id field reuses the most recent
        // valid id.
        var lastEventId: String? = null
        var lineStart = true
        var previousWasCr = false
        var hasData = false

        fun dispatch() {
            // An event with no data lines dispatches nothing, but its name and id are still
            // cleared.
            if (!hasData) {
                event = ""
                id = null
                return
            }

            // Drop the trailing newline appended after the last data line.
            data.setLength(data.length - 1)
            onEvent(SseEvent(event.ifEmpty { "message" }, data.toString(), id ?: lastEventId))
            event = ""
            data.setLength(0)
            hasData = false
            id = null
        }

        fun processLine() {
            if (line.isEmpty()) {
                dispatch()
                return
            }
            if (line[0] == ':') {
                line.setLength(0)
                return
            }

            val text = line.toString()
            line.setLength(0)
            val separator = text.indexOf(':')
            val field = if (separator < 0) text else text.substring(0, separator)
            var value = if (separator < 0) "" else text.substring(separator + 1)
            if (value.startsWith(' ')) value = value.substring(1)
            // Unknown field names fall through and are ignored.
            when (field) {
                "event" -> event = value
                "data" -> {
                    // The extra one counts the newline appended below; with maxEventChars 10,
                    // buffered length 6 and value "abcd", 6 + 5 = 11 exceeds the cap and throws.
                    val appendedSize = value.length.toLong() + 1L
                    if (data.length.toLong() + appendedSize > maxEventChars) {
                        throw SseLimitException("SSE event exceeds the configured size limit")
                    }
                    data.append(value).append('\n')
                    hasData = true
                }
                "id" -> if (!value.contains('\u0000')) {
                    // An id containing a NUL character is ignored, leaving both ids unchanged.
                    id = value
                    lastEventId = value
                }
            }
        }

        while (true) {
            val codeUnit = reader.read()
            // At end of input, an unterminated line and any buffered event are dropped without
            // dispatch.
            if (codeUnit == -1) break
            var character = codeUnit.toChar()

            if (lineStart) {
                lineStart = false
                // A byte-order mark is skipped only as the very first character, since lineStart
                // is never set back to true.
                if (character == '\uFEFF') continue
            }
            if (previousWasCr) {
                previousWasCr = false
                // An LF right after a CR completes a CRLF break and is skipped, so no extra blank
                // line is seen.
                if (character == '\n') continue
            }

            if (character == '\n') {
                processLine()
                continue
            }
            if (character == '\r') {
                processLine()
                previousWasCr = true
                continue
            }
            // The check runs before appending, so a line can hold exactly maxLineChars characters;
            // terminators are not counted.
            if (line.length >= maxLineChars) {
                throw SseLimitException("SSE line exceeds the configured size limit")
            }
            line.append(character)
        }
    }
}
