package ai.branoza.chat.ui

/** День и время одного таймстемпа. */
data class DayTime(val day: String, val time: String)
