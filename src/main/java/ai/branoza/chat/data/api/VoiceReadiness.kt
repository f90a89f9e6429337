package ai.branoza.chat.data.api

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Whether the connected backend's voice pipeline is ready. Probes
 * `voice/readiness` relative to the base URL and caches the answer per base URL:
 * a positive result is kept, a negative one is re-probed at most once per
 * [REPROBE_INTERVAL_MS].
 */
object VoiceReadiness {
    /**
     * Five minutes (300,000 ms) between re-probes after a negative answer; a positive answer is
     * never re-probed.
     */
    private const val REPROBE_INTERVAL_MS = 5 * 60 * 1000L
    private const val PROBE_TIMEOUT_MS = 5_000L

    /**
     * Held across the network probe, so concurrent callers wait for one probe instead of each
     * starting their own.
     */
    private val mutex = Mutex()
    @Volatile private var ready: Boolean? = null
    @Volatile private var checkedAt: Long = 0
    @Volatile private var base: String? = null

    /** Whether voice is usable for [baseUrl]. `false` means hide the mic. */
    suspend fun isReady(client: OkHttpClient, baseUrl: HttpUrl): Boolean = mutex.withLock {
        val key = baseUrl.toString()
        // A different base URL discards the cached answer, so a result is never reused across
        // backends.
        if (base != key) {
            base = key
            ready = null
            checkedAt = 0
        }
        when (ready) {
            true -> true
            false -> {
                // A negative answer recorded at t is returned without network until t + 300,000
                // ms.
                if (System.currentTimeMillis() - checkedAt < REPROBE_INTERVAL_MS) false
                else probe(client, baseUrl).also {
                    ready = it
                    checkedAt = System.currentTimeMillis()
                }
            }
            null -> probe(client, baseUrl).also {
                ready = it
                checkedAt = System.currentTimeMillis()
            }
        }
    }

    /** A voice route just failed in a way that indicates the pipeline is down:
     * hide the mic now and re-probe after [REPROBE_INTERVAL_MS]. */
    fun markUnavailable() {
        // Not under [mutex]. A probe already running stores its own result afterwards. Before any
        // isReady call, the next isReady resets this state because `base` is null.
        ready = false
        checkedAt = System.currentTimeMillis()
    }

    private suspend fun probe(client: OkHttpClient, baseUrl: HttpUrl): Boolean = withContext(Dispatchers.IO) {
        // Standard relative resolution: base `.../api/` yields `.../api/voice/readiness`, but
        // `.../api` without the slash yields `.../voice/readiness`.
        val url = baseUrl.resolve("voice/readiness") ?: return@withContext false
        val request = Request.Builder().url(url).get().build()
        // Bound the whole exchange, not just the connect.
        val probeClient = client.newBuilder()
            .callTimeout(PROBE_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build()
        try {
            // A timeout yields null, which maps to false.
            withTimeoutOrNull(PROBE_TIMEOUT_MS) {
                probeClient
                    .newCall(request)
                    .execute()
                    .use { response ->
                        response.code == 200 &&
                            try {
                                // Malformed JSON, or a missing or non-boolean `ready`, counts as
                                // not ready. Non-200 responses skip reading the body.
                                JSONObject(response.body?.string().orEmpty()).optBoolean("ready", false)
                            } catch (e: Exception) {
                                false
                            }
                    }
            } ?: false
        } catch (e: Exception) {
            // Unreachable backend or failed call: treat voice as unavailable.
            false
        }
    }
}
