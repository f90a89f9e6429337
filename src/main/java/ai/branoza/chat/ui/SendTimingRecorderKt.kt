@file:JvmName("SendTimingRecorderKt")

package ai.branoza.chat.ui

internal fun formatTiming(timing: SendTiming): String {
    // A stage that was never reached shows a dash. The outcome is appended only when it is set.
    fun stage(value: Long?): String = value?.let { "$it мс" } ?: "—"
    val outcome = timing.outcome?.let { " · $it" }.orEmpty()
    return "Коммит: ${stage(timing.commitMs)} · Первый токен: ${stage(timing.firstTokenMs)} · Итого: ${stage(timing.totalMs)}$outcome"
}
