/*
 * Keeps the latest PlanLimits per account id in a process-wide concurrent map. A null id always
 * reads as a miss, and put replaces any earlier entry.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.PlanLimits
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of [PlanLimits] keyed by account id.
 */
internal object PlanLimitsCache {
    private val byAccount = ConcurrentHashMap<String, PlanLimits>()

    fun get(accountId: String?): PlanLimits? =
        accountId?.let { byAccount[it] }

    fun put(accountId: String, limits: PlanLimits) {
        byAccount[accountId] = limits
    }
}
