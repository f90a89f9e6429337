package ai.branoza.chat.ui

/** Какая всплывающая панель композера сейчас открыта. */
private enum class ComposerPanel { NONE, MODEL, REASONING }
