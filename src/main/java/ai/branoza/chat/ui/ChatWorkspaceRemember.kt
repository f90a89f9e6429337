/*
 * Hands the diagram spec for one block of an assistant message to the coordinator to keep.
 */
package ai.branoza.chat.ui

import org.json.JSONObject

internal suspend fun chatWorkspaceRemember(
    coordinator: UiChatCoordinator,
    accountId: String,
    assistantLocalId: String,
    blockIndex: Int,
    spec: JSONObject,
) {
    coordinator.rememberDiagram(accountId, assistantLocalId, blockIndex, spec)
}
