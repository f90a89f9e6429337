/*
 * Holds an optional session identity with a generation number, and hands the identity out only
 * when both the requested account id and the expected generation match.
 */
package ai.branoza.chat.data.api

data class SessionSnapshot(
    val identity: SessionIdentity?,
    val generation: Long,
) {
    fun identityFor(accountId: String, expectedGeneration: Long): SessionIdentity? {
        return identity.takeIf {
            it != null && it.accountId == accountId && generation == expectedGeneration
        }
    }
}
