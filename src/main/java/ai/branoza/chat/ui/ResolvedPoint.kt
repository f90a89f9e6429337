/*
 * Plain read-only holder for a list of doubles, two optional strings, and two flags.
 */
package ai.branoza.chat.ui

internal class ResolvedPoint(val at: List<Double>, val label: String?, val hide: Boolean, val fixed: Boolean, val color: String?)
