package ai.branoza.chat.data.api

// Wall-clock source used by PhotoUploader.
private val NowMillis: () -> Long = System::currentTimeMillis
