/*
 * Immutable value pairing a fence character with its repeat length and an optional language.
 */
package ai.branoza.chat.ui

internal data class Fence(val char: Char, val length: Int, val language: String?)
