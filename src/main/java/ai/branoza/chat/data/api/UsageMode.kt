package ai.branoza.chat.data.api

data class UsageMode(val mode: String, val availableModes: List<String> = emptyList())
