/*
 * Tracks send-round latency by id: start stamps the clock, then committed, firstToken and finished
 * each keep only the first elapsed value they receive, and snapshot lists entries newest first.
 * Ids never started, or already evicted, are ignored.
 */
package ai.branoza.chat.ui

/**
 * Local metadata recorder for send-round latency. It stores only numeric
 * timings and outcome tags.
 */
class SendTimingRecorder(
    private val now: () -> Long,
    private val limit: Int = 10,
) {
    private class Entry(val startedAt: Long) {
        var commitMs: Long? = null
        var firstTokenMs: Long? = null
        var totalMs: Long? = null
        var outcome: String? = null
    }

    /**
     * Insertion-ordered, so the first key is the oldest; starting an existing id again resets its
     * clock but keeps its old place in eviction order.
     */
    private val entries = linkedMapOf<Long, Entry>()

    @Synchronized
    fun start(id: Long) {
        entries[id] = Entry(now())
        // With limit 10, an eleventh start evicts the earliest id.
        while (entries.size > limit) {
            entries.remove(entries.keys.first())
        }
    }

    @Synchronized
    fun committed(id: Long) {
        val entry = entries[id] ?: return
        if (entry.commitMs == null) entry.commitMs = elapsed(entry)
    }

    @Synchronized
    fun firstToken(id: Long) {
        val entry = entries[id] ?: return
        if (entry.firstTokenMs == null) entry.firstTokenMs = elapsed(entry)
    }

    @Synchronized
    fun finished(id: Long, outcome: String) {
        val entry = entries[id] ?: return
        if (entry.totalMs == null) {
            entry.totalMs = elapsed(entry)
            entry.outcome = outcome
        }
    }

    @Synchronized
    fun snapshot(): List<SendTiming> = entries.map { (id, entry) ->
        SendTiming(id, entry.commitMs, entry.firstTokenMs, entry.totalMs, entry.outcome)
    }.reversed()

    /**
     * Clamped so a clock stepping backward yields 0, never a negative duration.
     */
    private fun elapsed(entry: Entry): Long = (now() - entry.startedAt).coerceAtLeast(0L)
}

/**
 * Unset stages render as a dash, and the outcome suffix appears only after finished.
 */
internal fun formatTiming(timing: SendTiming): String {
    fun stage(value: Long?): String = value?.let { "$it мс" } ?: "—"
    val outcome = timing.outcome?.let { " · $it" }.orEmpty()
    return "Коммит: ${stage(timing.commitMs)} · Первый токен: ${stage(timing.firstTokenMs)} · Итого: ${stage(timing.totalMs)}$outcome"
}
