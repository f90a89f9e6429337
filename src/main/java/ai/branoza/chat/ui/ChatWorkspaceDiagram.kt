/*
 * Requests a diagram for an assistant answer through the coordinator, passing every argument
 * through unchanged.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ChatEntity

internal suspend fun chatWorkspaceDiagram(
    openChatEntity: ChatEntity?,
    coordinator: UiChatCoordinator,
    accountId: String,
    assistantServerId: String,
    description: String,
    context: String,
    blockIndex: Int,
    operationId: String,
): UiChatCoordinator.DiagramResult {
    // A null entity or one without a serverId gives Rejected instead, telling the user the diagram
    // becomes available once the answer is saved on the server.
    val chatServerId = openChatEntity?.serverId
        ?: return UiChatCoordinator.DiagramResult.Rejected(
            "Чертёж станет доступен после сохранения ответа на сервере.",
        )
    return coordinator.generateDiagram(
        accountId,
        chatServerId,
        assistantServerId,
        description,
        context,
        blockIndex,
        operationId,
    )
}
