// Stands in for the app's server, https://chat.service.example/api/v1/ (auth, account, chats,
// files, diagrams, notifications, voice), which does not exist on this machine. A small working
// replacement on MockWebServer: TLS on 127.0.0.1:443 with the self-signed certificate in
// stubs/tls/, state kept in memory for one run, accounts, models and notifications read from
// stubs/data/. The language model, the speech recogniser and the diagram maker are plain
// stand-ins that compute their answer from the request (StandInChats.kt, StandInVoice.kt).
//
// Protocol choices where the app leaves a detail open (its own pieces decide the rest):
// - Normal send: POST chat/completions (the sibling of the app's chat/incognito/completions),
//   answered as an SSE stream. The new chat id and user message id reach recordAcknowledged as
//   response headers X-Chat-Id and X-User-Message-Id (ChatSender.parseUuid takes nullable
//   header-like values; the app's other headers are X-History-*, X-Photo-*, X-Diagram-*), with
//   X-Request-Id and X-Assistant-Message-Id beside them. The same ids come again in a first
//   `chat.request` event and in the terminal frame (the reducer ignores both extras).
// - A repeated request_id is refused with 409; chat/requests/{id} carries the ids and result.
// - Stream frames: `chat.request`, `chat.model.status` {display_name, stage "started" or
//   "unavailable"}, `reasoning` deltas when a level is set, `message` content deltas, terminal
//   {assistant_message_id, is_error, ...}, then `data: [DONE]`.
// - Login: wrong email or password answers 401; a two-step account answers {"requires_2fa": true}
//   and a `branoza_2fa` cookie that auth/2fa/challenge reads. Cookies are host-only,
//   Path=/api/v1/auth, Secure, HttpOnly; the refresh cookie is not rotated.
// - Plan limits: each send (normal, incognito, regenerate) counts in the "session" (5 h) and
//   "weekly" windows of the account's tier; a full window refuses sends with 429.
// - Photos: url and thumb_url are files/{id}/content and files/{id}/thumb under the API base,
//   served without a token (the app's image loader is not in the code).
// - Diagram: 200 {"diagram": spec} at once, or 202 while `diagramPendingPolls` is set.
//
// Controls for tests: the plain `var`s below.
package ai.branoza.chat.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StandInServer(internal val dir: File = File("stubs")) : Dispatcher(), Closeable {
    /** GET voice/readiness answers this, and ws/voice refuses with "warming" while false. */
    @Volatile var voiceReady = true
    /** The next chat stream stops after this many content deltas, without terminal or [DONE]. */
    @Volatile var cutNextStreamAfterDeltas: Int? = null
    /** The next chat stream sends a `chat.error` with this text and ends failed. */
    @Volatile var nextStreamError: String? = null
    /** While true, chat/requests/{id} says result_available false and .../result answers 409. */
    @Volatile var holdRequestResults = false
    /** Models that report "unavailable" in the stream; the send moves on to the next model. */
    @Volatile var unavailableModels: Set<String> = emptySet()
    /** The next photo chunk that reaches this offset is stored, then the connection drops. */
    @Volatile var interruptUploadAtOffset: Long? = null
    /** While true, files/upload answers 503; the resumable files/photo-uploads still work. */
    @Volatile var refuseDraftUploads = false
    /** New diagram operations answer 202 this many times before the spec. */
    @Volatile var diagramPendingPolls = 0
    /** Lifetime of an access token; after it data calls answer 401 until auth/refresh. */
    @Volatile var accessTokenSeconds = 900L
    /** While set, history pages give each message this text as its created_at. */
    @Volatile var historyCreatedAt: String? = null
    /** Stream pacing: bytes written per tick, and the tick. */
    @Volatile var streamBytesPerTick = 256L
    @Volatile var streamTickMillis = 15L

    internal val lock = Any()
    internal val random = SecureRandom()
    internal val tiers = LinkedHashMap<String, Tier>()
    internal val accounts = ArrayList<Account>()
    internal val models = ArrayList<Model>()
    internal val accessTokens = HashMap<String, Grant>()
    internal val refreshTokens = HashMap<String, Account>()
    internal val pendingChallenges = HashMap<String, Account>()
    internal val rememberedDevices = HashMap<String, Account>()
    internal val chats = LinkedHashMap<String, Chat>()
    internal val sends = HashMap<String, SendRecord>()
    internal val regenerations = HashMap<String, JSONObject>()
    internal val attachments = HashMap<String, Attachment>()
    internal val uploads = LinkedHashMap<String, Upload>()
    internal val expiredUploadClients = HashSet<String>()
    internal val diagramOps = HashMap<String, DiagramOp>()
    internal val notices = ArrayList<Notice>()

    private val web = MockWebServer()

    init {
        val data = JSONObject(File(dir, "data/accounts.json").readText())
        val tierJson = data.getJSONObject("tiers")
        for (name in tierJson.keys()) {
            val t = tierJson.getJSONObject(name)
            tiers[name] = Tier(t.getInt("rank"), WINDOWS.keys.filter(t::has).associateWith(t::getInt))
        }
        data.getJSONArray("accounts").objects().forEach { a ->
            val email = a.getString("email")
            accounts += Account(
                id = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString(),
                email = email,
                password = a.getString("password"),
                displayName = a.getString("display_name"),
                username = a.optString("username").ifBlank { null },
                tier = a.getString("tier"),
                twoStepCode = a.optString("two_step_code").ifBlank { null },
                usageMode = a.getString("usage_mode"),
                availableModes = a.getJSONArray("available_modes").strings(),
            )
        }
        JSONArray(File(dir, "data/models.json").readText()).objects().forEach { m ->
            models += Model(
                m.getString("id"), m.getString("display_name"), m,
                m.optJSONArray("reasoning_levels")?.strings().orEmpty(),
                m.optString("required_tier").ifBlank { null },
            )
        }
        loadNotices(JSONObject(File(dir, "data/notifications.json").readText()))
    }

    /** Serves TLS for chat.service.example on its address in stubs/hosts, port [port] (443 needs root). */
    fun start(port: Int = 443) {
        val password = TLS_PASSWORD.toCharArray()
        val keys = KeyStore.getInstance("PKCS12", "SUN")
        File(dir, "tls/server.p12").inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // The JVM's first TLS provider: under Robolectric that is Conscrypt (SunJSSE fails there).
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        web.useHttps(tls.socketFactory, false)
        web.protocols = listOf(Protocol.HTTP_1_1)
        web.dispatcher = this
        // Binds the address the hosts file gives the app's API host, so both always agree.
        val address = File(dir, "hosts").readLines().map { it.trim().split(Regex("\\s+")) }
            .first { it.firstOrNull()?.startsWith("#") == false && "chat.service.example" in it.drop(1) }[0]
        web.start(InetAddress.getByName(address), port)
    }

    override fun close() = web.shutdown()

    /** The requests the app made, oldest first (MockWebServer's queue). */
    fun takeRequest(): RecordedRequest? = web.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS)

    /** Every upload session open now is forgotten, as after its expiry. */
    fun expireUploadSessions() = synchronized(lock) {
        uploads.values.removeAll { upload ->
            (upload.attachment == null).also { if (it) expiredUploadClients += upload.clientUploadId }
        }
    }

    /** Id of the account with this email, as auth/me reports it. */
    fun accountId(email: String): String = account(email).id

    override fun dispatch(request: RecordedRequest): MockResponse {
        val segments = request.requestUrl?.pathSegments?.filter(String::isNotEmpty).orEmpty()
        if (segments.take(2) != listOf("api", "v1")) return error(404, "Not Found")
        val call = Call(request, segments.drop(2))
        return try {
            synchronized(lock) { route(call) }
        } catch (e: JSONException) {
            error(400, "Malformed JSON: ${e.message}")
        } catch (e: IllegalArgumentException) {
            error(422, e.message ?: "Invalid request")
        }
    }

    private fun route(c: Call): MockResponse {
        fun on(method: String, pattern: String): List<String>? = if (c.method == method) c.segments.match(pattern) else null

        on("GET", "voice/readiness")?.let { return json(200, JSONObject().put("ready", voiceReady)) }
        on("GET", "ws/voice")?.let { return MockResponse().withWebSocketUpgrade(VoiceSession(this)) }
        on("POST", "auth/login")?.let { return login(c) }
        on("POST", "auth/2fa/challenge")?.let { return challenge(c) }
        on("POST", "auth/refresh")?.let { return refresh(c) }
        on("POST", "auth/logout")?.let { return logout(c) }
        on("GET", "files/*/content")?.let { return fileContent(it[0], thumb = false) }
        on("GET", "files/*/thumb")?.let { return fileContent(it[0], thumb = true) }

        val me = bearer(c) ?: return error(401, "Not authenticated")
        on("GET", "auth/me")?.let { return json(200, JSONObject().put("id", me.id).put("email", me.email)) }
        on("GET", "users/me")?.let { return json(200, profile(me)) }
        on("GET", "users/me/usage-mode")?.let { return json(200, usageMode(me)) }
        on("PUT", "users/me/usage-mode")?.let { return setUsageMode(c, me) }
        on("GET", "users/me/limits")?.let { return json(200, limits(me)) }

        on("GET", "chat/models")?.let { return json(200, JSONArray(models.map { it.json(allowed(me, it)) })) }
        on("GET", "chat/sessions")?.let { return json(200, JSONArray(chatsOf(me).map(Chat::summary))) }
        on("POST", "chat/completions")?.let { return send(c, me) }
        on("POST", "chat/incognito/completions")?.let { return incognito(c, me) }
        on("GET", "chat/requests/*")?.let { return requestStatus(me, it[0], c.query("include_result") == "true") }
        on("GET", "chat/requests/*/result")?.let { return requestResult(me, it[0]) }
        on("PATCH", "chat/messages/*/rating")?.let { return rate(c, me, it[0]) }
        on("GET", "chat/*/messages")?.let { return history(c, me, it[0]) }
        on("POST", "chat/*/messages/*/regenerate")?.let { return regenerate(c, me, it[0], it[1]) }
        on("POST", "chat/*/messages/*/branch")?.let { return branch(me, it[0], it[1]) }
        on("PATCH", "chat/*/pin")?.let { return pin(c, me, it[0]) }
        on("PATCH", "chat/*")?.let { return rename(c, me, it[0]) }

        on("POST", "files/upload")?.let { return draftUpload(c, me) }
        on("POST", "files/photo-uploads")?.let { return createUpload(c, me, recover = false) }
        on("POST", "files/photo-uploads/recover")?.let { return createUpload(c, me, recover = true) }
        on("GET", "files/photo-uploads/by-client/*")?.let { return uploadByClient(me, it[0]) }
        on("GET", "files/photo-uploads/*")?.let { return uploadState(me, it[0]) }
        on("PATCH", "files/photo-uploads/*")?.let { return uploadChunk(c, me, it[0]) }
        on("POST", "files/photo-uploads/*/complete")?.let { return completeUpload(c, me, it[0]) }

        on("POST", "diagram")?.let { return diagram(c, me) }
        on("GET", "diagram/operations/*")?.let { return diagramStatus(me, it[0]) }

        on("GET", "notifications")?.let { return notifications(c, me) }
        on("GET", "notifications/unread-count")?.let { return unreadCount(me) }
        on("GET", "notifications/system-timeline")?.let { return systemTimeline(c, me) }
        on("PATCH", "notifications/mark-all-read")?.let { return markAllRead(me) }
        on("PATCH", "notifications/*/read")?.let { return markRead(me, it[0]) }
        on("PUT", "notifications/broadcasts/*/reaction")?.let { return react(c, me, broadcastId = it[0]) }
        on("PUT", "notifications/*/reaction")?.let { return react(c, me, noticeId = it[0]) }
        return error(404, "Not Found")
    }

    // ---- auth ----

    private fun login(c: Call): MockResponse {
        val body = c.json()
        val account = accounts.firstOrNull { it.email.equals(body.optString("email").trim(), ignoreCase = true) }
        if (account == null || account.password != body.optString("password")) {
            return error(401, "Invalid email or password")
        }
        if (account.twoStepCode != null && rememberedDevices[c.cookie(DEVICE_COOKIE)] != account) {
            val pending = token()
            pendingChallenges[pending] = account
            return json(200, JSONObject().put("requires_2fa", true))
                .addHeader("Set-Cookie", cookie(CHALLENGE_COOKIE, pending, 600))
        }
        return issueSession(account, MockResponse())
    }

    private fun challenge(c: Call): MockResponse {
        val body = c.json()
        val pending = c.cookie(CHALLENGE_COOKIE)
        val account = pendingChallenges[pending] ?: return error(401, "No login waits for a code")
        if (body.optString("code").trim() != account.twoStepCode) return error(401, "Invalid code")
        pendingChallenges.remove(pending)
        val response = MockResponse().addHeader("Set-Cookie", cookie(CHALLENGE_COOKIE, "", 0))
        if (body.optBoolean("remember_device")) {
            val device = token()
            rememberedDevices[device] = account
            response.addHeader("Set-Cookie", cookie(DEVICE_COOKIE, device, 365L * 86_400))
        }
        return issueSession(account, response)
    }

    private fun issueSession(account: Account, response: MockResponse): MockResponse {
        val refresh = token()
        refreshTokens[refresh] = account
        response.addHeader("Set-Cookie", cookie(REFRESH_COOKIE, refresh, 30L * 86_400))
        return withJson(response, 200, accessGrant(account))
    }

    private fun refresh(c: Call): MockResponse {
        val account = refreshTokens[c.cookie(REFRESH_COOKIE)] ?: return error(401, "Session expired")
        return json(200, accessGrant(account))
    }

    private fun logout(c: Call): MockResponse {
        val refreshed = refreshTokens.remove(c.cookie(REFRESH_COOKIE))
        val grant = bearerToken(c)?.let(accessTokens::remove)
        if (refreshed == null && grant == null) return error(401, "Not authenticated")
        return json(200, JSONObject().put("ok", true))
            .addHeader("Set-Cookie", cookie(REFRESH_COOKIE, "", 0))
    }

    private fun accessGrant(account: Account): JSONObject {
        val access = token()
        accessTokens[access] = Grant(account, now() + accessTokenSeconds * 1000)
        return JSONObject().put("access_token", access).put("token_type", "bearer")
            .put("expires_in", accessTokenSeconds).put("scope", "user")
    }

    private fun cookie(name: String, value: String, maxAgeSeconds: Long) =
        "$name=$value; Max-Age=$maxAgeSeconds; Path=/api/v1/auth; Secure; HttpOnly; SameSite=Strict"

    private fun bearerToken(c: Call) = c.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)

    private fun bearer(c: Call): Account? = bearerToken(c)?.let(accessTokens::get)?.takeIf { it.expiresAt > now() }?.account

    /** Used by the voice socket, whose start frame carries the access token. */
    internal fun accountForToken(token: String?): Account? =
        synchronized(lock) { token?.let(accessTokens::get)?.takeIf { it.expiresAt > now() }?.account }

    // ---- account ----

    private fun profile(me: Account) = JSONObject().put("id", me.id).put("email", me.email)
        .put("display_name", me.displayName).put("username", me.username ?: JSONObject.NULL)
        .put("effective_tier", me.tier).put("avatar_url", JSONObject.NULL)

    private fun usageMode(me: Account) =
        JSONObject().put("usage_mode", me.usageMode).put("available_modes", JSONArray(me.availableModes))

    private fun setUsageMode(c: Call, me: Account): MockResponse {
        val mode = c.json().optString("usage_mode")
        if (mode !in me.availableModes) return error(422, "Usage mode not available: $mode")
        me.usageMode = mode
        return json(200, usageMode(me))
    }

    /** Per window: how much of the tier's message count the account's sends in it use. */
    internal fun limits(me: Account): JSONObject {
        val tier = tiers.getValue(me.tier)
        val now = now()
        val windows = tier.windows.map { (key, limit) ->
            val seconds = WINDOWS.getValue(key)
            val inWindow = me.sends.filter { it > now - seconds * 1000 }
            val used = minOf(100, inWindow.size * 100 / limit)
            val resetsAt = (inWindow.minOrNull() ?: now) + seconds * 1000
            val state = when {
                inWindow.size >= limit -> "exhausted"
                used >= 80 -> "warning"
                else -> "ok"
            }
            JSONObject().put("key", key).put("window_seconds", seconds).put("limit", limit)
                .put("used", inWindow.size).put("used_percent", used).put("remaining_percent", 100 - used)
                .put("state", state).put("resets_at", iso(resetsAt))
                .put("available_at", iso(if (state == "exhausted") resetsAt else now))
        }
        val binding = windows.maxByOrNull { it.getInt("used_percent") }
        return JSONObject().put("enforced", windows.isNotEmpty())
            .put("binding_window", binding?.getString("key") ?: JSONObject.NULL)
            .put("server_time", iso(now))
            .put("status", windows.map { it.getString("state") }.let { s -> s.firstOrNull { it == "exhausted" } ?: s.firstOrNull { it == "warning" } ?: "ok" })
            .put("effective_plan", me.tier)
            .put("windows", JSONArray(windows))
    }

    /** 429 while a window of the account's plan is used up; otherwise the send is counted. */
    internal fun countSend(me: Account): MockResponse? {
        val full = limits(me).getJSONArray("windows").objects().firstOrNull { it.getString("state") == "exhausted" }
        if (full != null) {
            return error(429, JSONObject().put("code", "plan_limit").put("window", full.getString("key"))
                .put("available_at", full.getString("available_at")))
        }
        me.sends += now()
        return null
    }

    internal fun allowed(me: Account, model: Model) =
        model.requiredTier == null || tiers.getValue(me.tier).rank >= (tiers[model.requiredTier]?.rank ?: Int.MAX_VALUE)

    private fun account(email: String) = accounts.first { it.email.equals(email, ignoreCase = true) }

    // ---- notifications ----

    private fun loadNotices(data: JSONObject) {
        data.getJSONArray("personal").objects().forEach { n ->
            val to = n.getString("to")
            accounts.filter { to == "*" || it.email.equals(to, ignoreCase = true) }.forEach { account ->
                notices += Notice(newId(), account, "personal", n, null, n.getString("created_at"))
            }
        }
        data.getJSONArray("broadcasts").objects().forEach { b ->
            val broadcastId = newId()
            accounts.forEach { notices += Notice(newId(), it, "system", b, broadcastId, b.getString("published_at")) }
        }
    }

    private fun noticesOf(me: Account, audience: String) =
        notices.filter { it.account == me && it.audience == audience }.sortedByDescending { it.createdAt }

    private fun notifications(c: Call, me: Account): MockResponse {
        val audience = c.query("audience_kind") ?: "personal"
        val all = noticesOf(me, audience)
        val items = all.take(limitParam(c)).map { n ->
            JSONObject().put("id", n.id).put("category", n.source.optString("category", "system"))
                .put("severity", n.source.getString("severity")).put("audience_kind", n.audience)
                .put("title", n.source.getString("title")).put("body", n.source.getString("body"))
                .put("read", n.readAt != null).put("read_at", n.readAt ?: JSONObject.NULL)
                .put("created_at", n.createdAt).put("own_reaction", n.reaction ?: JSONObject.NULL)
                .put("payload", n.source.optJSONObject("payload") ?: JSONObject())
        }
        return json(200, JSONObject().put("items", JSONArray(items)).put("total", all.size))
    }

    private fun unreadCount(me: Account): MockResponse {
        val personal = noticesOf(me, "personal").count { it.readAt == null }
        val system = noticesOf(me, "system").count { it.readAt == null }
        return json(200, JSONObject().put("count", personal + system).put("personal", personal).put("system", system))
    }

    private fun systemTimeline(c: Call, me: Account): MockResponse {
        val all = noticesOf(me, "system")
        val items = all.take(limitParam(c)).map { n ->
            JSONObject().put("broadcast_id", n.broadcastId).put("notification_id", n.id)
                .put("title", n.source.getString("title")).put("body", n.source.getString("body"))
                .put("severity", n.source.getString("severity")).put("published_at", n.createdAt)
                .put("read", n.readAt != null).put("own_reaction", n.reaction ?: JSONObject.NULL)
        }
        return json(200, JSONObject().put("items", JSONArray(items)).put("total", all.size))
    }

    private fun markAllRead(me: Account): MockResponse {
        val unread = notices.filter { it.account == me && it.readAt == null }
        unread.forEach { it.readAt = iso(now()) }
        return json(200, JSONObject().put("updated", unread.size))
    }

    private fun markRead(me: Account, id: String): MockResponse {
        val notice = notices.firstOrNull { it.account == me && it.id == id } ?: return error(404, "Notification not found")
        if (notice.readAt == null) notice.readAt = iso(now())
        return json(200, JSONObject().put("id", id).put("read", true))
    }

    private fun react(c: Call, me: Account, noticeId: String? = null, broadcastId: String? = null): MockResponse {
        val notice = notices.firstOrNull { it.account == me && (it.id == noticeId || it.broadcastId != null && it.broadcastId == broadcastId) }
            ?: return error(404, "Notification not found")
        val body = c.json()
        val reaction = if (body.isNull("reaction")) null else body.getString("reaction")
        if (reaction != null && reaction !in setOf("like", "dislike")) return error(422, "Unknown reaction")
        notice.reaction = reaction
        return json(200, JSONObject().put("reaction", reaction ?: JSONObject.NULL))
    }

    internal fun limitParam(c: Call): Int = (c.query("limit")?.toIntOrNull() ?: 50).also { require(it in 1..100) { "limit must be 1..100" } }

    internal fun chatsOf(me: Account) = chats.values.filter { it.account == me }.sortedByDescending { it.updatedAt }

    internal fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    companion object {
        const val TLS_PASSWORD = "branoza-stand-in"
        const val REFRESH_COOKIE = "branoza_refresh"
        const val DEVICE_COOKIE = "branoza_user_device"
        const val CHALLENGE_COOKIE = "branoza_2fa"
        internal val WINDOWS = linkedMapOf("session" to 5L * 3600, "weekly" to 7L * 86_400)
    }
}

/** Starts the stand-in server by itself: `[port]`, 443 by default. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 443
    StandInServer().start(port)
    println("Stand-in server: https://chat.service.example/api/v1/ on 127.0.0.1:$port (stop with Ctrl-C)")
    Thread.currentThread().join()
}

// ---- state ----

internal class Tier(val rank: Int, val windows: Map<String, Int>)

internal class Account(
    val id: String, val email: String, val password: String, val displayName: String, val username: String?,
    val tier: String, val twoStepCode: String?, var usageMode: String, val availableModes: List<String>,
) {
    /** When each send of this account happened, for the plan windows. */
    val sends = ArrayList<Long>()
}

internal class Grant(val account: Account, val expiresAt: Long)

internal class Model(val id: String, val displayName: String, val source: JSONObject, val reasoningLevels: List<String>, val requiredTier: String?) {
    fun json(available: Boolean) = JSONObject(source.toString()).put("available", available)
}

internal class Notice(
    val id: String, val account: Account, val audience: String, val source: JSONObject,
    val broadcastId: String?, val createdAt: String,
) {
    var readAt: String? = null
    var reaction: String? = null
}

// ---- request and response helpers ----

internal class Call(val raw: RecordedRequest, val segments: List<String>) {
    val method: String get() = raw.method.orEmpty()
    val bytes: ByteArray get() = raw.body.clone().readByteArray()
    fun json(): JSONObject = JSONObject(raw.body.clone().readUtf8().ifBlank { "{}" })
    fun header(name: String): String? = raw.getHeader(name)
    fun query(name: String): String? = raw.requestUrl?.queryParameter(name)
    fun cookie(name: String): String? = header("Cookie")?.split(';')?.map(String::trim)
        ?.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
    /** An absolute URL under the API base, on the host the request named. */
    fun apiUrl(path: String): String = "https://${header("Host")}/api/v1/$path"
}

internal fun List<String>.match(pattern: String): List<String>? {
    val parts = pattern.split('/')
    if (parts.size != size) return null
    val values = ArrayList<String>()
    for (i in parts.indices) {
        if (parts[i] == "*") values += this[i] else if (parts[i] != this[i]) return null
    }
    return values
}

internal fun json(code: Int, body: Any): MockResponse = withJson(MockResponse(), code, body)

internal fun withJson(response: MockResponse, code: Int, body: Any): MockResponse =
    response.setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun error(code: Int, detail: Any): MockResponse = json(code, JSONObject().put("detail", detail))

internal fun now(): Long = System.currentTimeMillis()

internal fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()

internal fun newId(): String = UUID.randomUUID().toString()

/** Canonical lowercase form; IllegalArgumentException (422) for anything else. */
internal fun canonical(id: String): String = UUID.fromString(id).toString()

internal fun JSONArray.objects(): List<JSONObject> = List(length(), ::getJSONObject)

internal fun JSONArray.strings(): List<String> = List(length(), ::getString)

