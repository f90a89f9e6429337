package ai.branoza.chat.data.api

/**
 * Result of fetching the account's plan limits.
 * Keeps a 401 separate from other failures so only an expired token triggers a refresh.
 */
internal sealed interface PlanLimitsFetch {
    /**
     * Only this case carries limits. Expired and Failed hold no data.
     */
    data class Loaded(val limits: PlanLimits) : PlanLimitsFetch
    /** The session has expired. */
    data object Expired : PlanLimitsFetch
    /** The request failed. */
    data object Failed : PlanLimitsFetch
}
