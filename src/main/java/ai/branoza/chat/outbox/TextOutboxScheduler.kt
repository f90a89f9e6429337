/*
 * Builds a one-time TextOutboxWorker request that carries the account id, needs a connected
 * network and retries with exponential backoff starting at 30 seconds. It is enqueued under a
 * per-account unique name with APPEND_OR_REPLACE. Under that policy the new request is chained
 * after pending work of the same name, or replaces that chain if it failed or was cancelled. The
 * returned Operation lets the caller watch whether the enqueue succeeded.
 */
package ai.branoza.chat.outbox

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Enqueues unique background delivery of the text outbox for one account. The work name is
 * derived from a SHA-256 hash of `accountId`.
 */
internal object TextOutboxScheduler {
    fun schedule(
        context: Context,
        accountId: String
    ): Operation {
        // A blank id throws IllegalArgumentException before anything is enqueued.
        require(accountId.isNotBlank()) { "accountId must not be blank" }
        val request = OneTimeWorkRequestBuilder<TextOutboxWorker>()
            .setInputData(workDataOf(TextOutboxWorker.ACCOUNT_ID_KEY to accountId))
            .setConstraints(
                Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30L,
                TimeUnit.SECONDS
            )
            .build()
        return WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                workName(accountId),
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request
            )
    }

    private fun workName(accountId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(accountId.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so byte -1
        // becomes "ff". The name is "text-outbox-" plus 64 characters, and the same account always
        // gets the same name.
        return "text-outbox-" + digest.joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }
}
