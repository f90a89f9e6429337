package ai.branoza.chat.data.api

/**
 * The defaults describe an unenforced free plan with status "ok" and no windows.
 */
data class PlanLimits(
    val enforced: Boolean = false,
    val bindingWindow: String? = null,
    val serverTime: String? = null,
    val status: String = "ok",
    val effectivePlan: String = "free",
    val windows: List<PlanWindow> = emptyList(),
)
