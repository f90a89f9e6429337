package ai.branoza.chat.data.api

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

val USAGE_MODES = setOf("subscription", "balance", "subscription_then_balance")

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/** Lenient usage-mode decode; null when `usage_mode` is absent or not a
 *  recognised value. Unknown entries of `available_modes` are dropped. */
fun parseUsageMode(body: JSONObject): UsageMode? {
    // `as? String` makes a non-string `usage_mode` count as absent instead of being coerced the
    // way optString would. " Balance " matches as "balance".
    val mode = (body.opt("usage_mode") as? String)?.trim()?.lowercase(Locale.ROOT)
        ?.takeIf { it in USAGE_MODES }
        ?: return null
    val available = buildList {
        body.optJSONArray("available_modes")?.let { arr ->
            for (i in 0 until arr.length()) {
                (arr.opt(i) as? String)?.trim()?.lowercase(Locale.ROOT)
                    ?.takeIf { it in USAGE_MODES }?.let(::add)
            }
        }
    }.distinct()
    return UsageMode(mode, available)
}

/**
 * GET usage-mode. Returns null on offline or any non-success response.
 */
suspend fun AuthSession.loadUsageMode(): UsageMode? = withContext(Dispatchers.IO) {
    // With no identity, the call returns null without touching the network.
    val identity = identity() ?: return@withContext null
    try {
        val req = Request.Builder()
            .url(baseUrl.resolve("users/me/usage-mode") ?: return@withContext null)
            .header("Authorization", "Bearer ${identity.accessToken}")
            .build()
        // `use` closes the response on every exit path, including the early returns.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val text = resp.body?.string() ?: return@withContext null
            // A body that is not a JSON object throws JSONException, which is caught below and
            // gives null.
            parseUsageMode(JSONObject(text))
        }
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }
}

/**
 * PUT the user-level default [mode] (`subscription` | `balance` |
 * `subscription_then_balance`). Returns the server's echo, or null on offline
 * / non-success or an unknown mode.
 */
suspend fun AuthSession.setUsageMode(mode: String): UsageMode? = withContext(Dispatchers.IO) {
    val identity = identity() ?: return@withContext null
    // The mode is normalised and checked before any I/O, so an unknown mode never reaches the
    // server.
    val value = mode.trim().lowercase(Locale.ROOT)
    if (value !in USAGE_MODES) return@withContext null
    try {
        val body = JSONObject().put("usage_mode", value).toString()
            .toRequestBody(JSON_MEDIA_TYPE)
        val req = Request.Builder()
            .url(baseUrl.resolve("users/me/usage-mode") ?: return@withContext null)
            .header("Authorization", "Bearer ${identity.accessToken}")
            .put(body)
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val text = resp.body?.string() ?: return@withContext null
            parseUsageMode(JSONObject(text))
        }
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }
}

/**
 * Lenient [Notification] decode: rows missing an id are skipped; missing
 * title/body degrade to empty values, an unknown severity to `info` and a
 * missing audience to `personal`. `read` defaults to true when absent.
 *
 * `payload.action_url` is passed through [BranozaLinks.safeActionUrl] here;
 * `payload.action_label` is kept only when non-blank.
 */
fun parseNotification(item: JSONObject): Notification? {
    val id = (item.opt("id") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val payload = item.optJSONObject("payload")
    return Notification(
        id = id,
        category = item.optString("category"),
        severity = item.optString("severity").takeIf { it in setOf("critical", "warning", "info") } ?: "info",
        audienceKind = item.optString("audience_kind").ifEmpty { "personal" },
        title = item.optString("title"),
        body = item.optString("body"),
        read = item.optBoolean("read", true),
        readAt = (item.opt("read_at") as? String)?.trim()?.takeIf { it.isNotEmpty() },
        createdAt = item.optString("created_at"),
        ownReaction = (item.opt("own_reaction") as? String)?.trim()?.takeIf { it in REACTION_VALUES },
        actionUrl = BranozaLinks.safeActionUrl(payload?.optString("action_url")),
        actionLabel = (payload?.opt("action_label") as? String)?.trim()?.takeIf { it.isNotEmpty() },
    )
}

fun parseNotificationFeed(body: JSONObject, audienceKind: String): NotificationFeed {
    val items = buildList {
        body.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                // Rows that are not objects or that lack an id are skipped before the audience
                // check.
                val notification = parseNotification(obj) ?: continue
                // Client-side audience filter: rows of any other audience are dropped.
                if (notification.audienceKind == audienceKind) add(notification)
            }
        }
    }
    // `total` comes from the server when present, so it can exceed the number of rows kept here.
    // Without it, the kept count is used. A negative value becomes 0.
    return NotificationFeed(items, body.optInt("total", items.size).coerceAtLeast(0))
}

fun parseUnreadCount(body: JSONObject): UnreadCount {
    val personal = body.optInt("personal", 0).coerceAtLeast(0)
    val system = body.optInt("system", 0).coerceAtLeast(0)
    // Fall back to the sum of the split when `count` is absent.
    val rawCount = body.optInt("count", personal + system).coerceAtLeast(0)
    return UnreadCount(count = rawCount, personal = personal, system = system)
}

/**
 * Fetch notifications for [audienceKind] (`personal` | `system`). Returns
 * null on offline, any non-success response or a decode failure.
 */
suspend fun AuthSession.loadNotifications(
    audienceKind: String,
    limit: Int = 50,
): NotificationFeed? = withContext(Dispatchers.IO) {
    val identity = identity() ?: return@withContext null
    try {
        val url = baseUrl.newBuilder()
            .addPathSegment("notifications")
            .build()
            .newBuilder()
            .addQueryParameter("audience_kind", audienceKind)
            .addQueryParameter("limit", limit.coerceIn(1, 100).toString())
            .build()
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${identity.accessToken}")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val text = resp.body?.string() ?: return@withContext null
            parseNotificationFeed(JSONObject(text), audienceKind)
        }
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }
}

/** GET `notifications/unread-count`. Returns null on offline/error. */
suspend fun AuthSession.loadUnreadCount(): UnreadCount? = withContext(Dispatchers.IO) {
    val identity = identity() ?: return@withContext null
    try {
        val req = Request.Builder()
            .url(baseUrl.resolve("notifications/unread-count") ?: return@withContext null)
            .header("Authorization", "Bearer ${identity.accessToken}")
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext null
            val text = resp.body?.string() ?: return@withContext null
            parseUnreadCount(JSONObject(text))
        }
    } catch (_: IOException) {
        null
    } catch (_: JSONException) {
        null
    }
}

/** PATCH helper. Returns true on 2xx. */
private suspend fun AuthSession.patchJson(path: String, payload: JSONObject?): Boolean =
    withContext(Dispatchers.IO) {
        val identity = identity() ?: return@withContext false
        try {
            val url = baseUrl.resolve(path) ?: return@withContext false
            val response = client.newCall(
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${identity.accessToken}")
                    .patch(
                        (payload?.toString() ?: "").toRequestBody(JSON_MEDIA_TYPE)
                    )
                    .build(),
            ).execute()
            // Only the status is read, and the body is discarded when the response closes.
            response.use { it.isSuccessful }
        } catch (_: IOException) {
            false
        }
    }

/** PATCH `notifications/mark-all-read`. Returns true on success. */
suspend fun AuthSession.markAllNotificationsRead(): Boolean =
    patchJson("notifications/mark-all-read", null)

/** PATCH `notifications/{id}/read`. Returns true on success. */
suspend fun AuthSession.markNotificationRead(id: String): Boolean =
    patchJson("notifications/${encodeURIComponent(id)}/read", null)

// ─── Reactions ──────────────────────────────────────────────────────────────

/** Accepted `reaction` values; anything else is rejected client-side. */
private val REACTION_VALUES = setOf("like", "dislike")

/**
 * Shared `PUT <path>`: PUTs `{"reaction": "like"|"dislike"|null}` and returns
 * the server's echo from `{"reaction": ...}`.
 * Returns null when no session, offline, non-success, or a decode failure.
 */
private suspend fun AuthSession.putReaction(path: String, reaction: String?): String? =
    withContext(Dispatchers.IO) {
        val identity = identity() ?: return@withContext null
        // An unknown reaction is rejected before any request is made. A null reaction is allowed
        // and means clear.
        if (reaction != null && reaction !in REACTION_VALUES) return@withContext null
        try {
            // org.json drops a key that is put with a Kotlin null, so JSONObject.NULL is needed to
            // send {"reaction": null} rather than {} when clearing.
            val body = JSONObject().put("reaction", reaction ?: JSONObject.NULL).toString()
                .toRequestBody(JSON_MEDIA_TYPE)
            val url = baseUrl.resolve(path) ?: return@withContext null
            client.newCall(
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer ${identity.accessToken}")
                    .put(body)
                    .build(),
            ).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                // A null, non-string or unknown echoed reaction yields null, the same result as a
                // failed request.
                val text = resp.body?.string() ?: return@withContext null
                (JSONObject(text).opt("reaction") as? String)
                    ?.takeIf { it in REACTION_VALUES }
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

/**
 * PUT reaction on a system notification:
 * `PUT notifications/{id}/reaction` body `{"reaction": "like"|"dislike"}`, or
 * `null` to clear. Returns the server's echo (null on failure).
 */
suspend fun AuthSession.setNotificationReaction(id: String, reaction: String?): String? =
    putReaction("notifications/${encodeURIComponent(id)}/reaction", reaction)

/**
 * PUT reaction on a system broadcast
 * (`PUT notifications/broadcasts/{broadcast_id}/reaction`, same body shape).
 */
suspend fun AuthSession.setBroadcastReaction(broadcastId: String, reaction: String?): String? =
    putReaction("notifications/broadcasts/${encodeURIComponent(broadcastId)}/reaction", reaction)

// ─── System timeline ────────────────────────────────────────────────────────

/**
 * Lenient system-timeline decode: entries without a broadcast id are skipped;
 * missing title/body degrade to empty values and a missing severity to `info`.
 */
fun parseSystemTimeline(body: JSONObject): SystemTimeline {
    val items = buildList {
        body.optJSONArray("items")?.let { arr ->
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val broadcastId = (obj.opt("broadcast_id") as? String)
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: continue
                // Unlike notifications, any non-empty severity is kept as sent. `own_reaction` is
                // matched without trimming.
                add(
                    SystemEntry(
                        broadcastId = broadcastId,
                        notificationId = (obj.opt("notification_id") as? String)
                            ?.trim()
                            ?.takeIf { it.isNotEmpty() },
                        title = obj.optString("title"),
                        body = obj.optString("body"),
                        severity = obj.optString("severity").ifEmpty { "info" },
                        publishedAt = obj.optString("published_at"),
                        read = obj.optBoolean("read", true),
                        ownReaction = (obj.opt("own_reaction") as? String)
                            ?.takeIf { it in REACTION_VALUES },
                    ),
                )
            }
        }
    }
    return SystemTimeline(items, body.optInt("total", items.size).coerceAtLeast(0))
}

/**
 * GET `notifications/system-timeline?limit=N`. Returns null for offline,
 * any non-success response or a decode failure.
 */
suspend fun AuthSession.loadSystemTimeline(limit: Int = 50): SystemTimeline? =
    withContext(Dispatchers.IO) {
        val identity = identity() ?: return@withContext null
        try {
            val url = baseUrl.newBuilder()
                .addPathSegment("notifications")
                .build()
                .newBuilder()
                .addPathSegment("system-timeline")
                .addQueryParameter("limit", limit.coerceIn(1, 100).toString())
                .build()
            val req = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${identity.accessToken}")
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val text = resp.body?.string() ?: return@withContext null
                parseSystemTimeline(JSONObject(text))
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

/** Percent-encode a single URL path segment (RFC 3986 unreserved set). */
fun encodeURIComponent(value: String): String {
    val sb = StringBuilder()
    for (ch in value) {
        // Char codes are compared so that only ASCII letters and digits pass unescaped.
        if (ch.code in 'a'.code..'z'.code || ch.code in 'A'.code..'Z'.code ||
            ch.code in '0'.code..'9'.code || ch == '-' || ch == '_' || ch == '.' || ch == '~'
        ) {
            sb.append(ch)
        } else if (ch.code < 0x80) {
            // ASCII outside the unreserved set takes one escape. For example, '/' becomes "%2F"
            // and ' ' becomes "%20", so an id cannot add path segments.
            sb.append('%').append(String.format("%02X", ch.code))
        } else {
            // A non-ASCII char is sent as its UTF-8 bytes, each percent-encoded. For example, 'é'
            // becomes "%C3%A9".
            ch.toString().toByteArray(Charsets.UTF_8).forEach {
                // Masking with 0xff undoes sign extension of the signed Byte. For example, 0xC3 is
                // -61 as a Byte and would otherwise format as "FFFFFFC3" instead of "C3".
                sb.append('%').append(String.format("%02X", it.toInt() and 0xff))
            }
        }
    }
    return sb.toString()
}
