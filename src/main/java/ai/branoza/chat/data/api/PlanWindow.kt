/*
 * Carries one usage window's used and remaining percentages, state text and optional reset times
 * as strings.
 */
package ai.branoza.chat.data.api

data class PlanWindow(
    val key: String,
    val windowSeconds: Long = 0,
    val usedPercent: Int,
    val remainingPercent: Int,
    val state: String = "ok",
    val resetsAt: String? = null,
    val availableAt: String? = null,
)
