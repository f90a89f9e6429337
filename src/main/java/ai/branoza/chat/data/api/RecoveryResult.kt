/*
 * Three singleton recovery outcomes, so a when over them needs no else branch.
 */
package ai.branoza.chat.data.api

/** Recovery outcome. */
internal sealed interface RecoveryResult {
    data object Recovered : RecoveryResult
    data object PendingOrUnavailable : RecoveryResult
    data object SessionChanged : RecoveryResult
}
