package ai.branoza.chat.data.api

import okhttp3.HttpUrl

/**
 * Derives web URLs from the configured API base URL.
 */
object BranozaLinks {

    /** Web paths used by the link builders below. */
    object Paths {
        const val BILLING = "/billing"
        const val NOTIFICATION_SETTINGS = "/settings/notifications"
        const val SUPPORT = "/"
    }

    /**
     * Base domain of [host]: its last two labels, or three when the third-from-last is an environment label.
     * IPv4 addresses, single labels and hosts containing ':' are returned unchanged.
     */
    internal fun baseDomain(host: String): String {
        val lower = host.lowercase()
        val labels = lower.split('.').filter { it.isNotEmpty() }
        // Four numeric labels, each 0..255, form an IPv4 address, which has no base domain. Unlike
        // the result below, this return keeps the original casing.
        if (labels.size == 4 && labels.all { it.toIntOrNull() in 0..255 }) return host
        // A host containing ':', such as an IPv6 literal, has no domain labels to trim.
        if (labels.size < 2 || host.contains(':')) return host

        // For example, api.staging.example.com keeps 3 labels and gives staging.example.com, while
        // api.example.com gives example.com.
        val keep =
            if (labels.size >= 3 && labels[labels.lastIndex - 2] in ENVIRONMENT_LABELS) 3
            else 2
        return labels.takeLast(keep).joinToString(".")
    }

    /** Web URL for [path] on the API's base domain, under an optional [subdomain]. */
    private fun siteUrl(apiBase: HttpUrl, subdomain: String?, path: String): String {
        // encodedPath rejects paths without a leading slash, so one is added here.
        val fullPath = if (path.startsWith("/")) path else "/$path"
        val host = apiBase.host
        val base = baseDomain(host)
        // The subdomain is only prefixed when the API host is not already the base domain.
        val siteHost = if (subdomain != null && base == host) host
                       else if (subdomain != null) "$subdomain.$base"
                       else base
        return HttpUrl.Builder().scheme("https").host(siteHost).encodedPath(fullPath).build().toString()
    }

    /** HTTPS URL for [path] on the API host itself. */
    fun app(apiBase: HttpUrl, path: String): String =
        HttpUrl.Builder().scheme("https").host(apiBase.host).encodedPath(path).build().toString()

    fun billing(apiBase: HttpUrl): String = siteUrl(apiBase, null, Paths.BILLING)

    fun support(apiBase: HttpUrl): String = siteUrl(apiBase, "support", Paths.SUPPORT)

    /** Absolute URL of the notification settings page. */
    fun notificationSettings(apiBase: HttpUrl): String = app(apiBase, Paths.NOTIFICATION_SETTINGS)

    /**
     * Returns [raw] trimmed when it is an http or https URL, otherwise null.
     */
    fun safeActionUrl(raw: String?): String? {
        // Null, empty and whitespace-only input all give null.
        val candidate = raw?.trim().orEmpty()
        if (candidate.isEmpty()) return null
        // The scheme check ignores case, but the trimmed input is returned with its casing
        // unchanged.
        val lower = candidate.lowercase()
        return if (lower.startsWith("https://") || lower.startsWith("http://")) candidate else null
    }

    /**
     * These are compared against lowercased labels, so entries must be lowercase.
     */
    private val ENVIRONMENT_LABELS = setOf("test", "staging", "stage", "dev")
}
