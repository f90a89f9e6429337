package ai.branoza.chat.ui

import ai.branoza.chat.data.api.diagramSpecFor
import ai.branoza.chat.data.db.MessageEntity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * The definite height a diagram is drawn in (a canvas gets none from a minimum alone); the copy
 * just built and the stored one that replaces it share it, so the answer does not jump.
 */
private val DiagramHeight = 160.dp

/**
 * An assistant answer: its markdown, with each diagram fence drawn in place. A diagram stored for
 * the message is drawn; a missing one offers a button that asks the server to build it
 * ([onGenerateDiagram], see [assistantContentDiagram]) and stores the result ([persist], see
 * [assistantContentPersist]).
 */
@Composable
internal fun AssistantContent(
    message: MessageEntity,
    onGenerateDiagram: suspend (String, String, String, Int, String) -> UiChatCoordinator.DiagramResult,
    persist: suspend (String, Int, JSONObject) -> Unit,
    modifier: Modifier = Modifier,
) {
    val layout = remember(message.content) { layoutDiagramBlocks(message.content) }
    val blocks = remember(layout.text) { parseMarkdown(layout.text) }
    AssistantMarkdown(blocks, modifier) { index ->
        val stored = remember(message.diagramsJson, index) {
            diagramSpecFor(message.diagramsJson, index)?.let(::parseDiagramJson)
        }
        val block = layout.blocks.getOrNull(index)
        when {
            stored != null -> DiagramCanvas(stored, Modifier.height(DiagramHeight))
            // A fence still being streamed has no description to build from yet.
            block != null && block.closed -> DiagramBuildSlot(message, index, block, onGenerateDiagram, persist)
        }
    }
}

/**
 * The build button of a diagram that is not stored yet, with its progress and outcome. The
 * operation id stays the same across retries, so a retry picks up a build the server still runs;
 * only a rejection that asks for it starts a new operation.
 */
@Composable
private fun DiagramBuildSlot(
    message: MessageEntity,
    index: Int,
    block: DiagramBlock,
    onGenerateDiagram: suspend (String, String, String, Int, String) -> UiChatCoordinator.DiagramResult,
    persist: suspend (String, Int, JSONObject) -> Unit,
) {
    val tokens = branoza
    val scope = rememberCoroutineScope()
    var operationId by remember(message.localId, index) { mutableStateOf(UUID.randomUUID().toString()) }
    var building by remember(message.localId, index) { mutableStateOf(false) }
    var error by remember(message.localId, index) { mutableStateOf<String?>(null) }
    // Drawn at once, before the stored copy comes back from the database.
    var built by remember(message.localId, index) { mutableStateOf<JSONObject?>(null) }
    built?.let {
        DiagramCanvas(it, Modifier.height(DiagramHeight))
        return
    }
    val serverId = message.serverId
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (serverId == null) {
            Text(
                "Чертёж станет доступен после сохранения ответа на сервере.",
                color = tokens.textMuted, style = TextStyle(fontSize = 13.sp),
            )
            return@Column
        }
        TextButton(
            enabled = !building,
            onClick = {
                building = true
                error = null
                scope.launch {
                    val generate = assistantContentDiagram(onGenerateDiagram, serverId)
                    when (val result = generate(block.description, message.content, index, operationId)) {
                        is UiChatCoordinator.DiagramResult.Success -> {
                            built = result.diagram
                            runCatching { assistantContentPersist(persist, message, index)(result.diagram) }
                        }
                        UiChatCoordinator.DiagramResult.Ambiguous ->
                            error = "Чертёж ещё строится. Повторите позже."
                        UiChatCoordinator.DiagramResult.SessionChanged ->
                            error = "Сессия изменилась. Войдите снова, чтобы построить чертёж."
                        is UiChatCoordinator.DiagramResult.Rejected -> {
                            error = result.message
                            if (result.withRegenerate) operationId = UUID.randomUUID().toString()
                        }
                    }
                    building = false
                }
            },
        ) {
            if (building) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = tokens.amber)
            } else {
                Text(
                    if (error == null) "Построить чертёж" else "Повторить",
                    color = tokens.link, style = TextStyle(fontSize = 14.sp),
                )
            }
        }
        error?.let { Text(it, color = tokens.danger, style = TextStyle(fontSize = 13.sp)) }
    }
}
