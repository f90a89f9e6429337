/*
 * Failure thrown by parse and startFrame, carrying a short reason message.
 */
package ai.branoza.chat.data.api

class VoiceProtocolException(message: String) : Exception(message)
