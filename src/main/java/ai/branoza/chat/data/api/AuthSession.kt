package ai.branoza.chat.data.api

import org.json.JSONObject

fun JSONObject.cleanString(key: String): String? =
    if (has(key) && !isNull(key)) cleanProfileText(optString(key)) else null

/**
 * Blank input and the literals "null" or "undefined" (any case) give null; " a " gives "a".
 */
fun cleanProfileText(raw: String?): String? =
    raw?.trim()?.takeUnless { it.isEmpty() || it.equals("null", true) || it.equals("undefined", true) }
