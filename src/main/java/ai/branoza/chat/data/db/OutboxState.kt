package ai.branoza.chat.data.db

/** States of an outbox request. */
object OutboxState {
    /** Waiting to be sent (the default). */
    const val QUEUED = "queued"
    /** The request is being sent. */
    const val SUBMITTING = "submitting"
    /** Waiting for a photo. */
    const val WAITING_PHOTO = "waiting_photo"
    /** The request failed. */
    const val FAILED = "failed"
    /** The outcome of the request is unknown. */
    const val UNKNOWN = "unknown"
    /** The request was stopped. */
    const val STOPPED = "stopped"
    /** The request succeeded. */
    const val SUCCEEDED = "succeeded"
}
