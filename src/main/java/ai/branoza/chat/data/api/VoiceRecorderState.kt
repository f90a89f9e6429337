package ai.branoza.chat.data.api

/**
 * Recorder lifecycle the live-voice UI keys off.
 */
enum class VoiceRecorderState { IDLE, CONNECTING, RECORDING, FINISHING }
