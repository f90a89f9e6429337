/*
 * The interface is sealed and file-private, so a when over it can be exhaustive; only Http carries
 * data, its integer code.
 */
package ai.branoza.chat.ui

/** Исход одной попытки. */
private sealed interface AttemptOutcome {
    data object Completed : AttemptOutcome

    data object Stopped : AttemptOutcome

    data object Incomplete : AttemptOutcome

    data object Network : AttemptOutcome

    data class Http(val code: Int) : AttemptOutcome

    data object Invalid : AttemptOutcome

    data object Unauthorized : AttemptOutcome
}
