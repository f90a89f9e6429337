package ai.branoza.chat.data.api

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
