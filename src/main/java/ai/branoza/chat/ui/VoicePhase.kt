package ai.branoza.chat.ui

/**
 * Declaration order fixes ordinal and compareTo, so reordering changes comparisons between phases.
 */
internal enum class VoicePhase { CONNECTING, RECORDING, FINISHING }
