package ai.branoza.chat.data.api

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/**
 * Runs [block] to completion on the calling thread, as a child of [job] when one is given.
 * Failures are captured inside the coroutine so they do not cancel [job], then rethrown here.
 */
fun <T> sseCommit(job: Job?, block: suspend () -> T): T =
    runBlocking(job ?: EmptyCoroutineContext) { runCatching { block() } }.getOrThrow()
