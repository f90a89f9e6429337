package ai.branoza.chat.outbox

/**
 * Все исходы текстового и фото outbox worker'а. Ретраятся только [OFFLINE], [UNAVAILABLE]
 * и [DEFERRED_PHOTOS].
 */
internal enum class OutboxWorkOutcome {
    EMPTY,

    OFFLINE,

    UNAVAILABLE,

    DEFERRED_PHOTOS,

    UNAUTHENTICATED,

    SESSION_CHANGED,

    UNKNOWN,

    FAILED,

    INVALID_INPUT,

    /**
     * New retryable outcomes must be added to shouldRetry; all others, including UNKNOWN and
     * ERROR, report false.
     */
    ERROR;
    /** Исходы, после которых допускается повтор. */
    val shouldRetry: Boolean
        get() = this == OFFLINE || this == UNAVAILABLE || this == DEFERRED_PHOTOS
}
