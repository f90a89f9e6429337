package ai.branoza.chat.ui.math

/** A node of the math syntax tree. */
sealed interface MathNode
