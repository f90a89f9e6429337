/*
 * Holds one process-wide signed-in session against a single HTTPS API base. open builds it once
 * from encrypted stored state, and login, challenge, refresh and logoutLocal change it afterwards.
 * Each of these runs on the IO dispatcher under one mutex and publishes a SessionSnapshot. The
 * snapshot's generation rises whenever the session is reset, so a caller holding an older snapshot
 * can tell that its work is stale. Auth calls go through a cookie-carrying client, while the
 * public client sends no cookies and refuses URLs outside the base path. A local logout clears the
 * in-memory identity at once and sets a pending flag that later login, challenge and refresh check
 * before going further.
 */
package ai.branoza.chat.data.api

import org.json.JSONObject
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Returns null when the key is missing or holds JSON null; otherwise the value is passed through
 * cleanProfileText.
 */
fun JSONObject.cleanString(key: String): String? =
    if (has(key) && !isNull(key)) cleanProfileText(optString(key)) else null

/**
 * Trims the text and treats empty text, or the words null or undefined in any letter case, as
 * absent: "  NULL " yields null and " Ann " yields "Ann".
 */
fun cleanProfileText(raw: String?): String? =
    raw?.trim()?.takeUnless { it.isEmpty() || it.equals("null", true) || it.equals("undefined", true) }

class AuthSession private constructor(
    val baseUrl: HttpUrl,
    private val jar: PersistentCookieJar,
    initialIdentity: SessionIdentity?
) {
    /**
     * Starts at generation 0 with whatever identity open restored from storage.
     */
    private val _snapshots = MutableStateFlow(SessionSnapshot(initialIdentity, 0))
    /**
     * Delegates this property to the flow's value, so each assignment below is emitted at once to
     * collectors of snapshots.
     */
    private var snapshot by _snapshots::value

    /** Each snapshot as it is written, so that the UI sees a session end whoever ended it. */
    internal val snapshots: StateFlow<SessionSnapshot> = _snapshots.asStateFlow()

    /**
     * Serialises login, challenge, refresh and logoutLocal, so the snapshot and the cookie jar
     * change together and no two auth requests overlap.
     */
    private val mutex = Mutex()
    /**
     * Redirects are not followed and failed connections are not retried, so an auth POST is not
     * silently resent or carried to another URL.
     */
    private val authClient = OkHttpClient.Builder()
        .cookieJar(jar)
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.MINUTES)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    // Cookie-less client that refuses any request outside the configured API base.
    val client: OkHttpClient = authClient.newBuilder()
        .cookieJar(CookieJar.NO_COOKIES)
        .addInterceptor { chain ->
            val requestUrl = chain.request().url
            // For a base path of /v1/, a request to /v1/chat passes, while /v2/chat or a different
            // host, scheme or port is rejected before any network traffic.
            if (
                requestUrl.scheme != baseUrl.scheme ||
                requestUrl.host != baseUrl.host ||
                requestUrl.port != baseUrl.port ||
                !requestUrl.encodedPath.startsWith(baseUrl.encodedPath)
            ) {
                // Raised as IOException, so callers that already catch network failures handle it
                // the same way; loadProfile, for example, returns null.
                throw IOException("Request outside configured API")
            }
            chain.proceed(chain.request())
        }
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    // Set while a local logout has reset the session but the stored cookies are not yet cleared.
    private var localClearPending = false

    internal fun snapshot(): SessionSnapshot = snapshot

    fun identity(): SessionIdentity? = snapshot.identity

    fun generation(): Long = snapshot.generation

    fun isCurrent(accountId: String, expectedGeneration: Long): Boolean =
        snapshot.identityFor(accountId, expectedGeneration) != null

    /**
     * open requires the base path to end in '/', so a path such as "users/me" is appended under
     * the base instead of replacing its last segment.
     */
    private fun endpoint(path: String) = requireNotNull(baseUrl.resolve(path))

    /**
     * An absolute URL passes through normalised. A relative one resolves against the host root,
     * not the API path, so "/media/a.png" and "media/a.png" both become the origin plus
     * /media/a.png. Any parse failure yields null.
     */
    private fun absoluteUrl(raw: String): String? = runCatching {
        raw.toHttpUrlOrNull()?.toString() ?: baseUrl.newBuilder()
            .encodedPath("/")
            .query(null)
            .fragment(null)
            .build()
            .resolve(raw.removePrefix("/"))
            ?.toString()
    }.getOrNull()

    /**
     * Returns null without a network call when signed out, and null on a non-2xx status, a missing
     * body, or an IO or JSON error. It goes through client, so no cookies are sent and the
     * base-path check applies.
     */
    suspend fun loadProfile(): ProfileSummary? = withContext(Dispatchers.IO) {
        val current = snapshot.identity ?: return@withContext null
        try {
            val request = Request.Builder().url(endpoint("users/me"))
                .header("Authorization", "Bearer ${current.accessToken}")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string() ?: return@withContext null
                val json = JSONObject(body)
                // tier falls back from effective_tier to tier to "free". username loses one
                // leading '@', and a lone "@" becomes null.
                ProfileSummary(
                    displayName = json.cleanString("display_name"),
                    username = json.cleanString("username")?.removePrefix("@")?.ifEmpty { null },
                    email = json.cleanString("email"),
                    tier = json.cleanString("effective_tier") ?: json.cleanString("tier") ?: "free",
                    avatarUrl = json.cleanString("avatar_url")?.let(::absoluteUrl)
                )
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    suspend fun login(username: String, password: String): AuthResult =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // Completes the cookie clearing that a local logout left pending before a new
                // session starts.
                if (localClearPending) {
                    jar.clearSession(false)
                    localClearPending = false
                }
                // The generation is raised before the request is sent, so any snapshot captured
                // earlier now makes refresh return SessionChanged.
                snapshot = SessionSnapshot(null, snapshot.generation + 1)
                jar.clearSession(true)
                val body = JSONObject()
                    .put("email", username)
                    .put("password", password)
                    .toString()
                executeAuth(
                    Request.Builder()
                        .url(endpoint("auth/login"))
                        .post(body.toRequestBody(jsonMedia))
                        .build()
                )
            }
        }

    suspend fun challenge(code: String, rememberDevice: Boolean): AuthResult =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // While a local logout is still pending, a second-factor step cannot resume the
                // old login.
                if (localClearPending) return@withLock AuthResult.Unauthenticated
                val body = JSONObject()
                    .put("code", code)
                    .put("remember_device", rememberDevice)
                    .toString()
                executeAuth(
                    Request.Builder()
                        .url(endpoint("auth/2fa/challenge"))
                        .post(body.toRequestBody(jsonMedia))
                        .build()
                )
            }
        }

    /**
     * Captures the current snapshot, so only a reset that happens while waiting for the mutex
     * counts as a session change.
     */
    suspend fun refresh(expectedToken: String? = null) =
        refresh(snapshot(), expectedToken)

    internal suspend fun refresh(expected: SessionSnapshot): AuthResult =
        refresh(expected, expected.identity?.accessToken)

    private suspend fun refresh(
        expected: SessionSnapshot,
        expectedToken: String?
    ): AuthResult = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val current = snapshot
                // A login or logout since the caller's snapshot, or a different account, means a
                // refresh would act on someone else's session.
                if (
                    current.generation != expected.generation ||
                    current.identity?.accountId != expected.identity?.accountId
                ) return@withLock AuthResult.SessionChanged
                if (localClearPending) return@withLock AuthResult.Unauthenticated
                val expectedIdentity = current.identity
                // The caller expected a token to replace, but nobody is signed in any more.
                if (expectedToken != null && expectedIdentity == null) {
                    return@withLock AuthResult.Unauthenticated
                }
                // Another caller already refreshed the token in the meantime.
                if (expectedToken != null && expectedIdentity != null &&
                    expectedIdentity.accessToken != expectedToken
                ) return@withLock AuthResult.Authenticated(expectedIdentity)
                // The body is empty, so the request carries only what authClient's cookie jar
                // attaches.
                val request = Request.Builder()
                    .url(endpoint("auth/refresh"))
                    .post(ByteArray(0).toRequestBody(null, 0, 0))
                    .build()
                authClient.newCall(request).execute().use { response ->
                    if (response.code == 401) {
                        snapshot = SessionSnapshot(null, snapshot.generation + 1)
                        jar.clearSession(true)
                        return@withLock AuthResult.Unauthenticated
                    }
                    if (!response.isSuccessful) {
                        // 429 and any 5xx count as temporary and give Unavailable. Other non-2xx
                        // statuses such as 403 give Rejected with that status.
                        val transientFailure = response.code == 429 || response.code >= 500
                        return@withLock if (transientFailure) {
                            AuthResult.Unavailable
                        } else {
                            AuthResult.Rejected(response.code)
                        }
                    }
                    val body = response.body?.string() ?: return@withLock AuthResult.Unavailable
                    val json = JSONObject(body)
                    // A token whose scope is anything other than "user" is refused as 403 and is
                    // neither stored nor published.
                    if (json.optString("scope") != "user") {
                        return@withLock AuthResult.Rejected(403)
                    }
                    val accessToken = json.optString("access_token")
                    if (accessToken.isBlank()) return@withLock AuthResult.Unavailable
                    // When signed in, the account is kept and only the token is swapped. Otherwise
                    // auth/me is asked for the account id, and any failure there yields
                    // Unavailable.
                    val refreshed = expectedIdentity?.copy(accessToken = accessToken)
                        ?: Request.Builder()
                            .url(endpoint("auth/me"))
                            .header("Authorization", "Bearer $accessToken")
                            .build()
                            .let { meRequest ->
                                authClient.newCall(meRequest).execute().use { me ->
                                    if (!me.isSuccessful) return@withLock AuthResult.Unavailable
                                    val meBody = me.body?.string()
                                        ?: return@withLock AuthResult.Unavailable
                                    val accountId = JSONObject(meBody).optString("id")
                                    if (accountId.isBlank()) return@withLock AuthResult.Unavailable
                                    SessionIdentity(accountId, accessToken)
                                }
                            }
                    // The identity is persisted before the snapshot publishes it.
                    jar.saveIdentity(refreshed)
                    snapshot = snapshot.copy(identity = refreshed)
                    AuthResult.Authenticated(refreshed)
                }
            } catch (_: IOException) {
                AuthResult.Unavailable
            } catch (_: JSONException) {
                AuthResult.Unavailable
            }
        }
    }

    suspend fun logoutLocal(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Captured before the reset, because clearLocal hands it to revoke afterwards.
            val logoutIdentity = snapshot.identity
            val path = endpoint("auth/logout")
            // The logout URL's cookies are read before clearLocal calls jar.clearSession.
            val refreshCookieHeader = logoutRefreshCookieHeader(jar.loadForRequest(path))
            snapshot = SessionSnapshot(null, snapshot.generation + 1)
            // The flag stays true until clearLocal runs. Until then login first clears the
            // cookies, and challenge and refresh return Unauthenticated.
            localClearPending = true

            logoutAfterLocalClear(
                clearLocal = {
                    jar.clearSession(false)
                    localClearPending = false
                    logoutIdentity
                },
                revoke = { identity ->
                    identity?.let {
                        val request = Request.Builder().url(path)
                            .header("Authorization", "Bearer ${it.accessToken}")
                            .post(ByteArray(0).toRequestBody(null, 0, 0))
                        // A Cookie header is added only when there is something to send.
                        if (refreshCookieHeader.isNotEmpty()) {
                            request.header("Cookie", refreshCookieHeader)
                        }
                        // The result is true only for a 2xx reply. With no identity captured, no
                        // request is made and the result is false.
                        client.newCall(request.build()).execute().use { logout ->
                            logout.isSuccessful
                        }
                    } ?: false
                }
            )
        }
    }

    /**
     * Shared by login and challenge and always called with the mutex held. A successful token is
     * checked against auth/me before anything is stored.
     */
    private fun executeAuth(request: Request): AuthResult = try {
        authClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val transientFailure = response.code == 429 || response.code >= 500
                return if (transientFailure) {
                    AuthResult.Unavailable
                } else {
                    AuthResult.Rejected(response.code)
                }
            }
            val body = response.body?.string() ?: return AuthResult.Unavailable
            val json = JSONObject(body)
            // A required second factor returns ChallengeRequired before the scope check, leaving
            // the snapshot unchanged.
            if (json.optBoolean("requires_2fa")) return AuthResult.ChallengeRequired
            if (json.optString("scope") != "user") return AuthResult.Rejected(403)
            val accessToken = json.optString("access_token")
            if (accessToken.isBlank()) return AuthResult.Unavailable
            val meRequest = Request.Builder()
                .url(endpoint("auth/me"))
                .header("Authorization", "Bearer $accessToken")
                .build()
            authClient.newCall(meRequest).execute().use { me ->
                if (!me.isSuccessful) {
                    // Same status mapping as the first call: 429 or 5xx gives Unavailable,
                    // anything else gives Rejected.
                    val transientFailure = me.code == 429 || me.code >= 500
                    return if (transientFailure) {
                        AuthResult.Unavailable
                    } else {
                        AuthResult.Rejected(me.code)
                    }
                }
                val meBody = me.body?.string() ?: return AuthResult.Unavailable
                val accountId = JSONObject(meBody).optString("id")
                if (accountId.isBlank()) return AuthResult.Unavailable
                // Persisted first, then published through the snapshot.
                val identity = SessionIdentity(accountId, accessToken)
                jar.saveIdentity(identity)
                snapshot = snapshot.copy(identity = identity)
                AuthResult.Authenticated(identity)
            }
        }
    } catch (_: IOException) {
        AuthResult.Unavailable
    } catch (_: JSONException) {
        AuthResult.Unavailable
    }

    companion object {
        /**
         * Read and written only under openMutex inside open.
         */
        private var singleton: AuthSession? = null
        private val openMutex = Mutex()

        suspend fun open(context: Context, configuredBaseUrl: String): AuthSession =
            withContext(Dispatchers.IO) {
                // toHttpUrl throws on a malformed URL. The require checks throw
                // IllegalArgumentException for a non-https scheme, embedded credentials, a query,
                // a fragment, or a path that does not end in '/'.
                val baseUrl = configuredBaseUrl.toHttpUrl()
                require(
                    baseUrl.scheme == "https" &&
                        baseUrl.username.isEmpty() &&
                        baseUrl.password.isEmpty() &&
                        baseUrl.query == null &&
                        baseUrl.fragment == null
                )
                require(baseUrl.encodedPath.endsWith('/'))
                openMutex.withLock {
                    // Opening again with the same base returns the existing session, and a
                    // different base throws.
                    singleton?.let {
                        if (it.baseUrl != baseUrl) {
                            throw IllegalArgumentException("A different API session is already open")
                        }
                        return@withLock it
                    }
                    val app = context.applicationContext
                    val store = EncryptedState(app)
                    val rootState = store.read()
                    // Stored state belonging to another base URL is discarded.
                    val state = if (rootState.optString("baseUrl") == baseUrl.toString()) {
                        rootState
                    } else {
                        JSONObject().put("baseUrl", baseUrl.toString()).also(store::write)
                    }
                    // A stored identity is restored only when both the account id and the token
                    // are non-blank.
                    val identity = state.optJSONObject("identity")?.let { json ->
                        val accountId = json.optString("accountId")
                        val token = json.optString("accessToken")
                        if (accountId.isBlank() || token.isBlank()) null
                        else SessionIdentity(accountId, token)
                    }
                    val jar = PersistentCookieJar(store, state, baseUrl)
                    AuthSession(baseUrl, jar, identity).also { singleton = it }
                }
            }
    }
}
