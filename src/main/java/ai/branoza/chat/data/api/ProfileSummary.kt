package ai.branoza.chat.data.api

/** User-profile snapshot. */
data class ProfileSummary(
    val displayName: String? = null,
    val username: String? = null,
    val email: String? = null,
    val tier: String = "free",
    val avatarUrl: String? = null,
)
