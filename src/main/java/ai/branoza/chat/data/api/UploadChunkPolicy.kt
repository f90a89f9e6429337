package ai.branoza.chat.data.api

import java.time.Instant
import java.time.format.DateTimeFormatter

class UploadChunkPolicy {
    fun nextChunkBytes(current: Int, bitsPerSecond: Long): Int {
        var next = current.coerceIn(MIN_CHUNK_BYTES, MAX_CHUNK_BYTES)
        if (bitsPerSecond < 100_000L) next = (next / 2).coerceAtLeast(MIN_CHUNK_BYTES)
        else if (bitsPerSecond > 500_000L) next = (next * 2).coerceAtMost(MAX_CHUNK_BYTES)
        return next
    }

    companion object {
        const val MIN_CHUNK_BYTES = 16 * 1024
        const val MAX_CHUNK_BYTES = 64 * 1024
    }
}

private const val MAX_RETRY_AFTER_MS = 120_000L

/** Parses a Retry-After value given either as seconds or as an RFC 1123 date; capped at two minutes. */
fun retryAfterMillis(value: String?, nowMillis: Long = System.currentTimeMillis()): Long? {
    val raw = value?.trim().orEmpty()
    if (raw.isEmpty()) return null
    raw.toLongOrNull()?.takeIf { it >= 0L }?.let { return it.coerceAtMost(120L) * 1000L }
    return runCatching {
        DateTimeFormatter.RFC_1123_DATE_TIME
            .parse(raw) { Instant.from(it) }
            .toEpochMilli()
            .minus(nowMillis)
            .coerceAtLeast(0L)
            .coerceAtMost(MAX_RETRY_AFTER_MS)
    }.getOrNull()
}
