// Stands in for the server's speech recogniser behind ws/voice. It "recognises" what audio
// arrived: the transcript says how long the PCM (16-bit little-endian mono, 16 kHz) is and how
// loud. Frames as VoiceProtocol reads them: loading, ready, transcript (after each half second of
// audio), complete after the client's stop; error frames for a bad token or while not ready.
package ai.branoza.chat.stubs

import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

internal class VoiceSession(private val server: StandInServer) : WebSocketListener() {
    private var started = false
    private var stopped = false
    private var bytes = 0L
    private var sumSquares = 0.0
    private var peak = 0
    private var revision = 0
    private var reported = 0L

    override fun onMessage(webSocket: WebSocket, text: String) {
        val frame = runCatching { JSONObject(text) }.getOrNull()
        when (frame?.optString("type")) {
            "start" -> when {
                started -> fail(webSocket, "invalid_control", "Session already started")
                server.accountForToken(frame.optString("token")) == null -> fail(webSocket, "unauthorized", "Invalid token")
                !server.voiceReady -> fail(webSocket, "warming", "Recogniser is warming up")
                else -> {
                    started = true
                    webSocket.send(JSONObject().put("type", "loading").toString())
                    webSocket.send(
                        JSONObject().put("type", "ready").put("max_duration_seconds", MAX_SECONDS)
                            .put("final_timeout_seconds", 30).toString(),
                    )
                }
            }
            "stop" -> if (!started || stopped) {
                fail(webSocket, "invalid_control", "Stop without a running session")
            } else {
                stopped = true
                val text = summary()
                val metrics = JSONObject().put("audio_seconds", seconds()).put("bytes", bytes)
                    .put("rms_dbfs", dbfs(rms())).put("peak_dbfs", dbfs(peak.toDouble()))
                webSocket.send(
                    JSONObject().put("type", "complete").put("text", text).put("raw_text", text)
                        .put("edits", JSONArray()).put("metrics", metrics).toString(),
                )
            }
            "cancel" -> webSocket.close(1000, "cancelled")
            else -> fail(webSocket, "invalid_control", "Unknown frame")
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        if (!started || stopped) return fail(webSocket, "invalid_control", "Audio outside a session")
        if (this.bytes + bytes.size > MAX_SECONDS * BYTES_PER_SECOND) return fail(webSocket, "duration_limit", "Too long")
        for (i in 0 until bytes.size - 1 step 2) {
            val sample = ((bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)).toShort().toInt()
            sumSquares += sample.toDouble() * sample
            peak = maxOf(peak, abs(sample))
        }
        this.bytes += bytes.size
        // A transcript after every half second of audio.
        if (this.bytes - reported >= BYTES_PER_SECOND / 2) {
            reported = this.bytes
            webSocket.send(
                JSONObject().put("type", "transcript").put("committed", summary()).put("partial", "")
                    .put("revision", revision++).toString(),
            )
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}

    private fun fail(webSocket: WebSocket, code: String, message: String) {
        webSocket.send(JSONObject().put("type", "error").put("code", code).put("message", message).toString())
        webSocket.close(1008, code)
    }

    private fun seconds() = bytes.toDouble() / BYTES_PER_SECOND

    private fun rms() = if (bytes < 2) 0.0 else sqrt(sumSquares / (bytes / 2))

    private fun dbfs(level: Double): Any = if (level <= 0.0) JSONObject.NULL else Math.round(200 * log10(level / 32768.0)) / 10.0

    private fun summary(): String {
        val loudness = dbfs(rms()).let { if (it == JSONObject.NULL) "silence" else "loudness $it dBFS" }
        return String.format(Locale.ROOT, "%.2f s of audio (%d bytes), %s", seconds(), bytes, loudness)
    }

    private companion object {
        const val MAX_SECONDS = 120
        const val BYTES_PER_SECOND = 32_000L
    }
}
