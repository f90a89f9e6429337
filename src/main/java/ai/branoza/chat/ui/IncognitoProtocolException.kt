/*
 * Raised for an invalid incognito stream frame, always with the same fixed message.
 */
package ai.branoza.chat.ui

internal class IncognitoProtocolException : Exception("Invalid incognito stream frame")
