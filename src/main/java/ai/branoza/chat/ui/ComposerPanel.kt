package ai.branoza.chat.ui

/** Какая всплывающая панель композера сейчас открыта. */
internal enum class ComposerPanel { NONE, MODEL, REASONING }
