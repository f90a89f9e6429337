/*
 * Builds, merges and looks up a JSON object that maps diagram block indexes 0 to 31 to diagram
 * spec objects. Research metadata supplies that map from a "diagram_blocks" object, else a
 * "diagrams" array, else one legacy "diagram" placed at index 0. Parsing and building keep only
 * keys that match the index pattern and values that are JSON objects. Serializing sorts keys by
 * number and yields null when the text would exceed the size cap, so the stored string always
 * parses back into the same map.
 */
package ai.branoza.chat.data.api

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Regex

internal fun diagramMapsFromResearchMetadata(metadata: JSONObject?): String? {
    metadata ?: return null
    val blocks = diagramBlockMap(metadata.opt("diagram_blocks"))
    // A non-empty "diagram_blocks" wins even when "diagrams" is also present.
    if (blocks.isNotEmpty()) return serializeDiagramMap(blocks)

    val diagrams = diagramArrayMap(metadata.opt("diagrams"))
    if (diagrams.isNotEmpty()) return serializeDiagramMap(diagrams)

    val legacy = metadata.opt("diagram") as? JSONObject ?: return null
    return serializeDiagramMap(mapOf("0" to legacy.toString()))
}

internal fun mergeDiagramMaps(local: String, remote: String): String {
    val base = parseDiagramMap(local)
    val fresh = parseDiagramMap(remote)
    // An empty or unparseable remote keeps the local map; when both are empty the result is "".
    if (fresh.isEmpty()) return serializeDiagramMap(base).orEmpty()
    val authoritative = serializeDiagramMap(fresh).orEmpty()
    if (base.isEmpty()) return authoritative
    // Remote specs replace local ones with the same key, since `+` keeps right-hand values: local
    // {"0":A,"2":B} with remote {"0":C} gives {"0":C,"2":B}. If the merge exceeds the cap, the
    // remote map alone is kept.
    return serializeDiagramMap(base + fresh).orEmpty().ifEmpty { authoritative }
}

internal fun diagramSpecFor(maps: String, blockIndex: Int): String? {
    // Out-of-range indexes return null without parsing the map.
    if (blockIndex !in 0..MAX_DIAGRAM_BLOCK_INDEX) return null
    return parseDiagramMap(maps)[blockIndex.toString()]
}

private fun diagramBlockMap(raw: Any?): Map<String, String> {
    val source = raw as? JSONObject ?: return emptyMap()
    return buildMap {
        for (key in source.keys()) {
            if (!key.matches(DIAGRAM_BLOCK_KEY)) continue
            val spec = source.opt(key) as? JSONObject ?: continue
            put(key, spec.toString())
        }
    }
}

private fun diagramArrayMap(raw: Any?): Map<String, String> {
    val source = raw as? JSONArray ?: return emptyMap()
    return buildMap {
        // Only the first 32 array slots are read, and null or non-object slots are skipped, which
        // leaves gaps in the numbering.
        for (index in 0 until minOf(source.length(), MAX_DIAGRAM_BLOCK_INDEX + 1)) {
            val spec = source.opt(index) as? JSONObject ?: continue
            put(index.toString(), spec.toString())
        }
    }
}

private fun parseDiagramMap(maps: String): Map<String, String> {
    // Oversized input is treated the same as malformed JSON: as an empty map.
    if (maps.isEmpty() || maps.length > MAX_DIAGRAM_MAPS_CHARS) return emptyMap()
    val root = try {
        JSONObject(maps)
    } catch (e: JSONException) {
        return emptyMap()
    }
    return buildMap {
        for (key in root.keys()) {
            if (!key.matches(DIAGRAM_BLOCK_KEY)) continue
            val spec = root.opt(key) as? JSONObject ?: continue
            put(key, spec.toString())
        }
    }
}

private fun serializeDiagramMap(map: Map<String, String>): String? {
    if (map.isEmpty()) return null
    val buffer = StringBuilder("{")
    var first = true
    // Numeric order puts "10" after "9". Every caller passes keys that passed the index pattern or
    // came from array indexes, so toInt does not throw.
    for (key in map.keys.sortedWith(compareBy { it.toInt() })) {
        if (!first) buffer.append(',')
        first = false
        // The value is appended as raw JSON text, because it already came from
        // JSONObject.toString.
        buffer.append(JSONObject.quote(key)).append(':').append(map.getValue(key))
    }
    buffer.append('}')
    return buffer.toString().takeIf { it.length <= MAX_DIAGRAM_MAPS_CHARS }
}

/**
 * The pattern matches 0 to 31 without leading zeros, so "05" and "32" are rejected.
 */
private val DIAGRAM_BLOCK_KEY = Regex("(?:[0-9]|[12][0-9]|3[01])")
private const val MAX_DIAGRAM_BLOCK_INDEX = 31
internal const val MAX_DIAGRAM_MAPS_CHARS = 512 * 1024
