package ai.branoza.chat.data.api

data class SystemTimeline(val entries: List<SystemEntry>, val total: Int)
