/*
 * Keeps an OkHttp cookie store pinned to one HTTPS origin and mirrors it, with a session identity,
 * into a single JSON object written through EncryptedState. The constructor rebuilds cookies from
 * root's "cookies" array and drops expired or out-of-scope entries. saveFromResponse, clearSession
 * and saveIdentity change memory and then call persist, which rewrites the whole root. Every
 * public method is synchronized on the jar, so the cookie list and root are shared state under one
 * lock.
 */
package ai.branoza.chat.data.api

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

internal class PersistentCookieJar(
    private val state: EncryptedState,
    private val root: JSONObject,
    private val origin: HttpUrl,
) : CookieJar {
    /**
     * In-memory cookies; persist serializes exactly this list, so it is the source of what reaches
     * storage.
     */
    private val cookies = mutableListOf<Cookie>()

    init {
        val stored = root.optJSONArray("cookies") ?: JSONArray()
        for (i in 0 until stored.length()) {
            val item = stored.getJSONObject(i)
            val builder = Cookie.Builder()
                .name(item.getString("name"))
                .value(item.getString("value"))
                .path(item.getString("path"))
                .expiresAt(item.getLong("expires"))
            // A missing hostOnly flag reads as false, so the cookie is rebuilt as a domain cookie
            // that also matches subdomains.
            if (item.optBoolean("hostOnly")) builder.hostOnlyDomain(item.getString("domain"))
            else builder.domain(item.getString("domain"))
            if (item.optBoolean("secure")) builder.secure()
            if (item.optBoolean("httpOnly")) builder.httpOnly()
            val cookie = builder.build()
            // Restore only unexpired cookies that still belong to the origin.
            val scoped = (cookie.expiresAt > System.currentTimeMillis() && cookie.matches(origin)) ||
                (cookie.expiresAt > System.currentTimeMillis() && domainMatchesOrigin(cookie))
            if (scoped) cookies += cookie
        }
    }

    // Whether the cookie's domain covers the origin host.
    private fun domainMatchesOrigin(cookie: Cookie): Boolean =
        if (cookie.hostOnly) cookie.domain == origin.host
        else origin.host == cookie.domain || origin.host.endsWith(".${cookie.domain}")

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Responses from any other scheme, host or port are ignored entirely, and nothing is
        // persisted.
        if (url.scheme != "https" || url.host != origin.host || url.port != origin.port) return
        cookies.forEach { cookie ->
            this.cookies.removeAll {
                it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
            }
            if (cookie.expiresAt > System.currentTimeMillis() && domainMatchesOrigin(cookie)) {
                this.cookies += cookie
            }
        }
        // Writes once per response, even if no cookie changed.
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        if (url.scheme != "https" || url.host != origin.host || url.port != origin.port) return emptyList()
        val now = System.currentTimeMillis()
        // Expired cookies are only filtered out here; they stay in the list until replaced or
        // cleared.
        return cookies.filter { it.expiresAt > now && it.matches(url) }
    }

    /**
     * Clears the account session. When [preserveDevice] is true, the device
     * identifier cookies are kept.
     */
    @Synchronized
    fun clearSession(preserveDevice: Boolean) {
        val protectedCookies = if (preserveDevice) {
            setOf("branoza_user_device", "__Secure-branoza_user_device")
        } else {
            emptySet()
        }
        // With preserveDevice false the set is empty, so every cookie is removed.
        cookies.removeAll { it.name !in protectedCookies }
        root.remove("identity")
        persist()
    }

    @Synchronized
    fun saveIdentity(identity: SessionIdentity?) {
        if (identity == null) {
            root.remove("identity")
        } else {
            root.put("identity", JSONObject()
                .put("accountId", identity.accountId)
                .put("accessToken", identity.accessToken))
        }
        persist()
    }

    @Synchronized
    private fun persist() {
        // Uses the same keys the init block reads, so each field survives a restart.
        val payload = JSONArray()
        cookies.forEach {
            payload.put(JSONObject()
                .put("name", it.name).put("value", it.value).put("domain", it.domain)
                .put("path", it.path).put("expires", it.expiresAt).put("hostOnly", it.hostOnly)
                .put("secure", it.secure).put("httpOnly", it.httpOnly))
        }
        // Only the "cookies" key is replaced; other keys in root, such as "identity", are written
        // back unchanged.
        root.put("cookies", payload)
        state.write(root)
    }
}
