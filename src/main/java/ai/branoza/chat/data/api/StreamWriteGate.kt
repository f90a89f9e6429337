/*
 * Throttles writes, allowing one only for a new revision and once the interval since the last
 * write has passed.
 */
package ai.branoza.chat.data.api

class StreamWriteGate(private val intervalNanos: Long) {
    private var writtenRevision = 0L
    private var lastWriteNanos: Long? = null

    init {
        require(intervalNanos > 0)
    }

    fun shouldWrite(revision: Long, nowNanos: Long): Boolean {
        if (revision == writtenRevision) return false
        val lastWrite = lastWriteNanos
        // The first write skips the time check because no earlier write exists.
        if (lastWrite != null && nowNanos - lastWrite < intervalNanos) return false
        writtenRevision = revision
        lastWriteNanos = nowNanos
        return true
    }
}
