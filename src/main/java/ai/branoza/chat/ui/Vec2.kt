package ai.branoza.chat.ui

/**
 * A 2D point of the diagram code, in world units before [Viewport.map] and in scene pixels after
 * it. A data class, so equal coordinates compare equal.
 */
internal data class Vec2(val x: Float, val y: Float)
