/*
 * Binds messageServerId as the first argument of onGenerateDiagram, returning a suspend lambda
 * that forwards the other four arguments unchanged and in the same order.
 */
package ai.branoza.chat.ui

internal fun assistantContentDiagram(
    onGenerateDiagram: suspend (String, String, String, Int, String) -> UiChatCoordinator.DiagramResult,
    messageServerId: String,
): suspend (String, String, Int, String) -> UiChatCoordinator.DiagramResult = { description, context, blockIndex, operationId ->
    onGenerateDiagram(messageServerId, description, context, blockIndex, operationId)
}
