package ai.branoza.chat.data.api

import java.util.concurrent.CancellationException

import okhttp3.Cookie

internal suspend fun <T> logoutAfterLocalClear(
    clearLocal: suspend () -> T,
    revoke: suspend (T) -> Boolean,
): Boolean {
    // Local clearing runs first and its failures propagate. Revoke failures yield false, but
    // cancellation is rethrown.
    val captured = clearLocal()
    return try {
        revoke(captured)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        false
    }
}

/**
 * A cookie name matched more than once is dropped entirely, so two branoza_refresh cookies send
 * only __Secure-branoza_refresh, if present.
 */
internal fun logoutRefreshCookieHeader(matchedCookies: List<Cookie>): String =
    matchedCookies
        .filter { it.name == "branoza_refresh" || it.name == "__Secure-branoza_refresh" }
        .groupingBy { it.name }
        .eachCount()
        .filterValues { it == 1 }
        .keys
        .mapNotNull { name ->
            matchedCookies.firstOrNull { it.name == name }?.let { "${it.name}=${it.value}" }
        }
        .joinToString("; ")
