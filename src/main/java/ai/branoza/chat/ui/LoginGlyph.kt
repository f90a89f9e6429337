package ai.branoza.chat.ui

/**
 * Glyphs shown inside the login form fields.
 */
internal enum class LoginGlyph {
  Envelope,
  Lock,
  Keypad,
}
