/*
 * Reduces an assistant message's JSON to the fields of the version to display. A moderated
 * message, or one with an absent, null or empty "versions" array, is projected from the root
 * itself. Otherwise the chain is checked, requiring unique ids with the first equal to rootId, and
 * the last version is projected. Malformed fields raise IOException. Diagram maps are dropped for
 * moderated messages.
 */
package ai.branoza.chat.data.api

import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class HistoryVersionProjection(
    val content: String,
    val failed: Boolean,
    val model: String?,
    val error: String?,
    val reasoning: String? = null,
    val diagramsJson: String? = null
)

internal const val MAX_REASONING_CHARS = 200_000

internal fun projectAssistantVersion(
    root: JSONObject,
    rootId: String,
    moderated: Boolean,
): HistoryVersionProjection {
    fun textOrNull(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        // An absent or null field gives null, but a present non-string value throws instead of
        // being coerced.
        return obj.get(key) as? String ?: throw IOException("Invalid version field")
    }
    fun project(version: JSONObject): HistoryVersionProjection {
        // A missing "content" or "is_error" makes get throw JSONException rather than IOException.
        val content = version.get("content") as? String
            ?: throw IOException("Invalid version content")
        val isError = version.get("is_error") as? Boolean
            ?: throw IOException("Invalid version status")
        val model = textOrNull(version, "model")
        val error = textOrNull(version, "error_message")
        val reasoning = textOrNull(version, "reasoning")
            ?.takeIf { it.isNotBlank() }
            ?.take(MAX_REASONING_CHARS)
        val researchDiagramMapsJson = if (moderated) {
            null
        } else {
            diagramMapsFromResearchMetadata(version.optJSONObject("research_metadata"))
        }
        return HistoryVersionProjection(
            content,
            isError,
            model,
            error,
            reasoning,
            researchDiagramMapsJson,
        )
    }
    if (moderated) return project(root)
    val all = root.opt("versions")
    if (all == null || all == JSONObject.NULL) return project(root)
    val versions = all as? JSONArray ?: throw IOException("Invalid assistant versions")
    if (versions.length() == 0) return project(root)
    val seen = HashSet<String>()
    for (index in 0 until versions.length()) {
        // Converting through UUID puts ids in lowercase canonical form, so duplicates that differ
        // only in case are caught. rootId is compared without being normalised. A malformed id
        // throws IllegalArgumentException.
        val id = UUID.fromString(versions.getJSONObject(index).getString("id")).toString()
        if (!seen.add(id) || (index == 0 && id != rootId)) {
            throw IOException("Invalid assistant version chain")
        }
    }
    val latest = project(versions.getJSONObject(versions.length() - 1))
    // A single version may have empty content, but an empty latest version among several is
    // rejected.
    if (versions.length() > 1 && latest.content.isEmpty()) {
        throw IOException("Ambiguous empty assistant version")
    }
    return latest
}
