/*
 * Executes an HTTP call and returns the non-blank "id" string from its JSON body, or null when the
 * status is 401 or otherwise unsuccessful, or when the body is absent.
 */
package ai.branoza.chat.ui

import okhttp3.Call
import org.json.JSONObject

class NewServerIdFetcher(private val call: Call) {
    suspend fun fetch(): String? = call.execute().use { response ->
        val source = response.body?.source()
        // Bodies larger than 1 MiB are rejected without being read.
        if (source?.request((1L shl 20) + 1) != false || response.code == 401 || !response.isSuccessful) null
        else try {
            // optString gives an empty string for a missing key, and ifBlank turns that into null.
            JSONObject(source?.readUtf8().orEmpty()).optString("id").ifBlank { null }
        } catch (e: Exception) {
            null
        }
    }
}
