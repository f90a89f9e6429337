/*
 * Fetches the account's usage limits from users/me/limits and turns the JSON into a PlanLimits
 * value. loadPlanLimits drives the flow: it reads the current identity and calls
 * requestPlanLimits. On a 401 it refreshes the token once and retries, and every other failure
 * gives null. parsePlanLimits keeps only windows with a known key and both percentages, clamped
 * into range. parseServerTime is a separate helper for server timestamps.
 */
package ai.branoza.chat.data.api

import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/**
 * Defaults apply only when built directly; parsePlanLimits sets every field, so status can come
 * out as an empty string there.
 */
data class PlanLimits(
    val enforced: Boolean = false,
    val bindingWindow: String? = null,
    val serverTime: String? = null,
    val status: String = "ok",
    val effectivePlan: String = "free",
    val windows: List<PlanWindow> = emptyList(),
)

/**
 * Only these window keys are kept by parsePlanLimits and accepted as bindingWindow.
 */
internal val PUBLIC_PLAN_WINDOW_KEYS = setOf("session", "weekly")
private val PLAN_WINDOW_STATES = setOf("ok", "warning", "exhausted")

/**
 * Yields a trimmed value only for a non-blank JSON string; numbers, JSON null and "   " all give
 * null.
 */
private fun JSONObject.optText(key: String) = opt(key).let { it as? String }?.trim()?.takeIf { it.isNotEmpty() }

internal fun parsePlanLimits(body: JSONObject): PlanLimits {
    val array = body.optJSONArray("windows")
    val windows = buildList {
        if (array != null) {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped instead of failing the whole parse.
                val entry = array.optJSONObject(index) ?: continue
                val key = entry.optString("key")
                if (key !in PUBLIC_PLAN_WINDOW_KEYS || !entry.has("used_percent") || !entry.has("remaining_percent")) {
                    continue
                }
                // A missing or non-numeric percentage defaults to -1, and any negative value drops
                // the entry; 130 is kept and clamped to 100.
                val used = entry.optInt("used_percent", -1)
                val remaining = entry.optInt("remaining_percent", -1)
                if (used < 0 || remaining < 0) continue
                // A negative window_seconds becomes 0, and an unknown state falls back to "ok".
                add(
                    PlanWindow(
                        key = key,
                        windowSeconds = entry.optLong("window_seconds", 0).coerceAtLeast(0),
                        usedPercent = used.coerceIn(0, 100),
                        remainingPercent = remaining.coerceIn(0, 100),
                        state = entry.optString("state").takeIf { it in PLAN_WINDOW_STATES } ?: "ok",
                        resetsAt = entry.optText("resets_at"),
                        availableAt = entry.optText("available_at"),
                    ),
                )
            }
        }
    }
    // status and the "plan" fallback use optString, so an absent key gives an empty string rather
    // than the data class defaults.
    return PlanLimits(
        enforced = body.optBoolean("enforced", false),
        bindingWindow = body
            .optText("binding_window")
            ?.takeIf { it in PUBLIC_PLAN_WINDOW_KEYS },
        serverTime = body.optText("server_time"),
        status = body.optString("status"),
        effectivePlan = body.optText("effective_plan") ?: body.optString("plan"),
        windows = windows,
    )
}

/** Accepts offset, instant or local (read as UTC) timestamps; null if none parses. */
internal fun parseServerTime(value: String): Long? {
    // Formats are tried in order and the first success wins, so a timestamp without a zone falls
    // through to LocalDateTime and is read as UTC.
    return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(value).toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli() }
        .getOrNull()
}

/**
 * The blocking HTTP call runs on the IO dispatcher; null means no identity or a failed fetch.
 */
internal suspend fun AuthSession.loadPlanLimits(): PlanLimits? = withContext(Dispatchers.IO) {
    val live = identity() ?: return@withContext null
    when (val first = requestPlanLimits(this@loadPlanLimits, live.accessToken)) {
        is PlanLimitsFetch.Loaded -> first.limits
        PlanLimitsFetch.Failed -> null
        // Exactly one refresh and retry; a second 401 or a failure fails the cast and gives null.
        PlanLimitsFetch.Expired -> {
            val recovered = refresh(live.accessToken) as? AuthResult.Authenticated ?: return@withContext null
            // Limits are discarded if the refresh returned another account's identity.
            if (recovered.identity.accountId != live.accountId) return@withContext null
            (requestPlanLimits(this@loadPlanLimits, recovered.identity.accessToken) as? PlanLimitsFetch.Loaded)?.limits
        }
    }
}

/**
 * Uses the blocking execute; only IOException and JSONException become Failed, and other
 * exceptions propagate.
 */
private fun requestPlanLimits(session: AuthSession, accessToken: String): PlanLimitsFetch =
    try {
        val url = session.baseUrl.resolve("users/me/limits") ?: return PlanLimitsFetch.Failed
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .build()
        session.client.newCall(request).execute().use { response ->
            when {
                // Checked before isSuccessful so a 401 is reported as Expired, not as a generic
                // failure.
                response.code == 401 -> PlanLimitsFetch.Expired
                !response.isSuccessful -> PlanLimitsFetch.Failed
                else -> {
                    // A missing body gives Failed; malformed JSON throws JSONException, which is
                    // also caught as Failed.
                    val body = response.body?.string() ?: return@use PlanLimitsFetch.Failed
                    PlanLimitsFetch.Loaded(parsePlanLimits(JSONObject(body)))
                }
            }
        }
    } catch (e: IOException) {
        PlanLimitsFetch.Failed
    } catch (e: JSONException) {
        PlanLimitsFetch.Failed
    }
