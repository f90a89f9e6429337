/*
 * Drains a signed-in account's pending outbox as background work and reports how the run ended.
 * The worker reads the account id from its input and hands runOutboxWork a factory for a
 * coordinator-backed session. It then turns the resulting outcome into either a retry or a success
 * that carries the outcome's name. runOutboxWork checks that the same owner holds the session
 * before draining, after draining and after any receipt recovery, so a sign-out or account switch
 * during the run reports SESSION_CHANGED. The attempt count caps both receipt recovery and retries
 * of UNKNOWN at MAX_RECEIPT_ATTEMPTS.
 */
package ai.branoza.chat.outbox

import ai.branoza.chat.ui.UiChatCoordinator
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class TextOutboxWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val accountId = inputData.getString(ACCOUNT_ID_KEY)
        // The coordinator is opened inside runOutboxWork, so a blank id never opens it, and an
        // exception while opening becomes ERROR.
        val outcome = runOutboxWork(accountId, runAttemptCount) {
            val coordinator = UiChatCoordinator.open(applicationContext)
            object : OutboxDrainSession {
                override fun currentAccountId(): String? = coordinator.session.identity()?.accountId

                // Token is "<account id>:<session generation>"; null when no one is signed in.
                override fun ownerToken(): String? {
                    // One snapshot supplies both identity and generation, so a new sign-in to the
                    // same account under a new generation gives a different token.
                    val snapshot = coordinator.session.snapshot()
                    return snapshot.identity?.accountId
                        ?.let { accountId ->
                            "${snapshot.identityFor(accountId, snapshot.generation)?.accountId}:${snapshot.generation}"
                        }
                }
                override suspend fun recoverAllReceipts(accountId: String): Boolean =
                    coordinator.recoverUnknown(accountId)
                override suspend fun drain(accountId: String): UiChatCoordinator.DrainResult =
                    coordinator.drain(accountId)
            }
        }
        // Final outcomes return success with OUTCOME_KEY set, so the outcome name stays readable
        // from the output data.
        return if (shouldRetryOutboxWork(outcome, runAttemptCount)) {
            Result.retry()
        } else {
            Result.success(Data.Builder().putString(OUTCOME_KEY, outcome.name).build())
        }
    }

    companion object {
        const val ACCOUNT_ID_KEY = "account_id"
        const val OUTCOME_KEY = "outcome"
    }
}

/**
 * Gates both receipt recovery and UNKNOWN retries: runAttemptCount 0, 1 and 2 qualify, while 3
 * does not.
 */
const val MAX_RECEIPT_ATTEMPTS = 3

/**
 * For example, UNKNOWN at runAttemptCount 2 retries; at 3 only outcome.shouldRetry decides.
 */
internal fun shouldRetryOutboxWork(
    outcome: OutboxWorkOutcome,
    runAttemptCount: Int,
): Boolean =
    outcome.shouldRetry ||
        (outcome == OutboxWorkOutcome.UNKNOWN && runAttemptCount < MAX_RECEIPT_ATTEMPTS)

internal suspend fun runOutboxWork(
    accountId: String?,
    runAttemptCount: Int = 0,
    open: suspend () -> OutboxDrainSession,
): OutboxWorkOutcome = try {
    if (accountId.isNullOrBlank()) {
        OutboxWorkOutcome.INVALID_INPUT
    } else {
        val session = open()
        if (session.currentAccountId() != accountId) {
            OutboxWorkOutcome.SESSION_CHANGED
        } else {
            // The early return exits the whole function, so no drain runs without an owner.
            val ownerToken = session.ownerToken() ?: return OutboxWorkOutcome.SESSION_CHANGED
            // An UNAUTHENTICATED drain skips the ownership recheck below, so it is reported as
            // UNAUTHENTICATED even if the session went away meanwhile.
            val initial = session.drain(accountId)
            // The session must still belong to the same owner after draining.
            if (
                initial != UiChatCoordinator.DrainResult.UNAUTHENTICATED &&
                (
                    session.currentAccountId() != accountId ||
                        session.ownerToken() != ownerToken
                    )
            ) {
                OutboxWorkOutcome.SESSION_CHANGED
            } else if (
                (initial == UiChatCoordinator.DrainResult.UNKNOWN ||
                    initial == UiChatCoordinator.DrainResult.DEFERRED_PHOTOS) &&
                runAttemptCount < MAX_RECEIPT_ATTEMPTS
            ) {
                // Ownership is checked again afterwards because the session can change while
                // recovery runs.
                val recovered = session.recoverAllReceipts(accountId)
                if (
                    session.currentAccountId() != accountId ||
                    session.ownerToken() != ownerToken
                ) {
                    OutboxWorkOutcome.SESSION_CHANGED
                } else if (recovered && initial == UiChatCoordinator.DrainResult.UNKNOWN) {
                    OutboxWorkOutcome.EMPTY
                } else {
                    // Drain results map one to one onto outcomes of the same name, here and below.
                    when (initial) {
                        UiChatCoordinator.DrainResult.EMPTY -> OutboxWorkOutcome.EMPTY
                        UiChatCoordinator.DrainResult.OFFLINE -> OutboxWorkOutcome.OFFLINE
                        UiChatCoordinator.DrainResult.UNAVAILABLE -> OutboxWorkOutcome.UNAVAILABLE
                        UiChatCoordinator.DrainResult.DEFERRED_PHOTOS -> OutboxWorkOutcome.DEFERRED_PHOTOS
                        UiChatCoordinator.DrainResult.UNAUTHENTICATED -> OutboxWorkOutcome.UNAUTHENTICATED
                        UiChatCoordinator.DrainResult.SESSION_CHANGED -> OutboxWorkOutcome.SESSION_CHANGED
                        UiChatCoordinator.DrainResult.UNKNOWN -> OutboxWorkOutcome.UNKNOWN
                        UiChatCoordinator.DrainResult.FAILED -> OutboxWorkOutcome.FAILED
                    }
                }
            } else {
                // Also reached once attempts run out, e.g. UNKNOWN at runAttemptCount 3 returns
                // UNKNOWN without recovery.
                when (initial) {
                    UiChatCoordinator.DrainResult.EMPTY -> OutboxWorkOutcome.EMPTY
                    UiChatCoordinator.DrainResult.OFFLINE -> OutboxWorkOutcome.OFFLINE
                    UiChatCoordinator.DrainResult.UNAVAILABLE -> OutboxWorkOutcome.UNAVAILABLE
                    UiChatCoordinator.DrainResult.DEFERRED_PHOTOS -> OutboxWorkOutcome.DEFERRED_PHOTOS
                    UiChatCoordinator.DrainResult.UNAUTHENTICATED -> OutboxWorkOutcome.UNAUTHENTICATED
                    UiChatCoordinator.DrainResult.SESSION_CHANGED -> OutboxWorkOutcome.SESSION_CHANGED
                    UiChatCoordinator.DrainResult.UNKNOWN -> OutboxWorkOutcome.UNKNOWN
                    UiChatCoordinator.DrainResult.FAILED -> OutboxWorkOutcome.FAILED
                }
            }
        }
    }
} catch (error: CancellationException) {
    throw error
} catch (_: Exception) {
    OutboxWorkOutcome.ERROR
}
