/*
 * Feeds a single byte stream to SseParser and checks the events it frames.
 */
package ai.branoza.chat.data.api

import org.junit.Assert.assertEquals
import org.junit.Test

class SseParserTest {
    private fun parse(text: String): List<SseEvent> {
        val events = mutableListOf<SseEvent>()
        SseParser().parse(text.byteInputStream()) { events += it }
        return events
    }

    @Test
    fun framesEventsAndDropsUnterminatedTail() {
        // The BOM and the ping comment are skipped, and the two data lines join with a newline. A
        // lone CR ends the first event, [DONE] gets the type message, and the unterminated tail is
        // dropped.
        val events = parse("\uFEFF: ping\r\nevent: chat.replace\ndata: {\"a\":1}\ndata: b\r\n\rdata: [DONE]\n\ndata: lost")
        assertEquals(
            listOf(SseEvent("chat.replace", "{\"a\":1}\nb", null), SseEvent("message", "[DONE]", null)),
            events,
        )
    }
}
