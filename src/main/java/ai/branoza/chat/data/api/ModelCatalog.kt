/*
 * Builds a ModelEntity for one account from one JSON model item, cutting text fields to fixed
 * lengths and turning blank optional strings into null. Reasoning levels are checked against
 * REASONING_LEVELS, deduplicated in first-seen order and stored as comma-separated text. A missing
 * required field makes the org.json getters throw.
 */
package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.ModelEntity

import org.json.JSONObject

internal object ModelCatalog {
    private const val MAX_LABEL = 64
    private const val MAX_LEVELS = 8
    val REASONING_LEVELS =
        listOf("minimal", "low", "medium", "high", "xhigh", "max")

    fun reasoningCsv(levels: org.json.JSONArray?): String {
        if (levels == null) return ""
        val kept = LinkedHashSet<String>()
        // Only the first 32 array slots are read. For example, ["High"," low","high","bogus"]
        // becomes "high,low".
        for (i in 0 until minOf(levels.length(), 32)) {
            val value = levels.optString(i, "").trim().lowercase()
            if (value in REASONING_LEVELS) kept.add(value)
            if (kept.size >= MAX_LEVELS) break
        }
        return kept.joinToString(",")
    }

    fun entity(accountId: String, item: JSONObject, now: Long): ModelEntity {
        val id = item.getString("id")
        // A blank id, or one longer than 200 characters, throws IllegalArgumentException, so the
        // whole item is rejected.
        require(id.isNotBlank() && id.length <= 200)
        return ModelEntity(
            accountId = accountId,
            id = id,
            displayName = item.getString("display_name").take(MAX_LABEL),
            priceInput = price(item, "price_input"),
            priceOutput = price(item, "price_output"),
            available = item.getBoolean("available"),
            modelType = item.getString("model_type").take(32),
            displayRank = item.getInt("display_rank"),
            cachedAt = now,
            displayIcon =
                item.optString("display_icon", "").takeIf { it.isNotBlank() }?.take(64),
            company = item.optString("company", "").takeIf { it.isNotBlank() }?.take(MAX_LABEL),
            reasoningLevels = reasoningCsv(item.optJSONArray("reasoning_levels")),
            requiredTier =
                item.optString("required_tier", "").takeIf { it.isNotBlank() }?.take(32),
        )
    }

    // Missing, null, non-finite or negative prices become null.
    private fun price(item: JSONObject, key: String): Double? {
        if (!item.has(key) || item.isNull(key)) return null
        // A value that cannot be read as a number throws JSONException here and is not turned into
        // null.
        val value = item.getDouble(key)
        return value.takeIf { it.isFinite() && it >= 0 }
    }
}
