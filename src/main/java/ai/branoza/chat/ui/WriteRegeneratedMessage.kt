/*
 * Saves regenerated text with status succeeded, returning true only if exactly one row changed.
 */
package ai.branoza.chat.ui

internal suspend fun UiChatCoordinator.writeRegeneratedMessage(
    accountId: String,
    targetLocalId: String,
    content: String,
    reasoning: String?,
): Boolean = dao.updateRegeneratedMessage(accountId, targetLocalId, content, reasoning, "succeeded", null) == 1
