/*
 * Pairs an account id with the access token issued for it.
 */
package ai.branoza.chat.data.api

data class SessionIdentity(val accountId: String, val accessToken: String)
