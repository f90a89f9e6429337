/*
 * Holds an ellipse as a center with separate horizontal and vertical radii.
 */
package ai.branoza.chat.ui

internal class SceneCircle(val center: Vec2, val radiusX: Float, val radiusY: Float)
