/*
 * Declares three voice phases in the order CONNECTING, RECORDING, FINISHING.
 */
package ai.branoza.chat.ui

enum class VoicePhase { CONNECTING, RECORDING, FINISHING }
