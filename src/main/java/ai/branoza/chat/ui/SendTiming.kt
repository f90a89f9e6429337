package ai.branoza.chat.ui

/** Read-only timestamps for one send round. */
data class SendTiming(
    val id: Long,
    val commitMs: Long?,
    val firstTokenMs: Long?,
    val totalMs: Long?,
    val outcome: String?,
)
