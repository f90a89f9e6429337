package ai.branoza.chat.data.api

/**
 * Outcome of an auth call. Lets callers branch on why an attempt failed
 * instead of a single opaque failure.
 */
sealed interface AuthResult {
  /**
   * Sealed: an exhaustive `when` over AuthResult stops compiling until any added case is handled,
   * so callers can't miss a failure reason.
   */
  data class Authenticated(val identity: SessionIdentity) : AuthResult

  data object Unauthenticated : AuthResult

  data object Unavailable : AuthResult

  /** The server requires a challenge before continuing. */
  data object ChallengeRequired : AuthResult

  /** The signed-in session changed or was invalidated. */
  data object SessionChanged : AuthResult

  /** Failure carrying the raw HTTP status. */
  data class Rejected(val status: Int) : AuthResult
}
