package ai.branoza.chat.data.api

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import okhttp3.Call

/**
 * Returns a child of the current coroutine's Job; when it completes or is
 * cancelled (including through the parent), [call] is cancelled.
 */
suspend fun cancelCallWithCoroutine(call: Call): Job =
    Job(coroutineContext[Job]).also { job ->
        job.invokeOnCompletion { call.cancel() }
    }
