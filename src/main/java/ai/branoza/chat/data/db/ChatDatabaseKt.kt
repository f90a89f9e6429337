package ai.branoza.chat.data.db

private const val EXTENDED_PHOTO_RETRY_ATTEMPTS = 3

internal fun PhotoUploadEntity.withConfirmedProgress(): PhotoUploadEntity =
    if (offset > retryHighWaterOffset) {
        copy(
            retryAttempts = 0,
            retryHighWaterOffset = offset,
            retryNotBefore = 0L,
        )
    } else {
        this
    }

internal fun ModelEntity.reasoningLadder(): List<String> =
    reasoningLevels.split(',').map(String::trim).filter(String::isNotEmpty)

/** Delay before the next photo upload retry, growing with the attempt count. */
internal fun photoRetryDelay(attempts: Int): Long = when {
    attempts >= EXTENDED_PHOTO_RETRY_ATTEMPTS -> 15 * 60_000L
    attempts == 2 -> 60_000L
    else -> 30_000L
}
