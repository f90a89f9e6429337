/*
 * Seven label categories: point, item, text, and X and Y ticks and axes.
 */
package ai.branoza.chat.ui

internal enum class LabelKind { POINT, ITEM, TEXT, TICK_X, TICK_Y, AXIS_X, AXIS_Y }
