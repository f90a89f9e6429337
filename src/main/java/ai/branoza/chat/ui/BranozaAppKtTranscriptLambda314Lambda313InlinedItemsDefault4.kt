package ai.branoza.chat.ui

import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.MessageEntity
import ai.branoza.chat.data.db.PhotoUploadEntity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BranozaAppKtTranscriptLambda314Lambda313InlinedItemsDefault4(
    private val items: List<MessageEntity>,
    private val chatServerId: String?,
    private val transcriptBusy: Boolean,
    private val messages: List<MessageEntity>,
    private val attachmentsByMessage: Map<String, List<AttachmentEntity>>,
    private val uploadsByAttachment: Map<String, PhotoUploadEntity>,
    private val speakingId: String?,
    private val onSpeak: (MessageEntity) -> Unit,
    private val onShare: (MessageEntity) -> Unit,
    private val onRate: (MessageEntity, String) -> Unit,
    private val modelStatus: Map<String, String>,
    private val regeneratingId: String?,
    private val onRegenerate: (MessageEntity) -> Unit,
    private val onResend: (MessageEntity) -> Unit,
    private val onEdit: (MessageEntity) -> Unit,
    private val onGenerateDiagram: (MessageEntity, String, String, Boolean, Int?, String?) -> Unit,
    private val onDiagramSaved: (String, String, Int, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items; the edit text below is looked up in messages instead.
        val m = items[index]
        // Regenerate needs a synced assistant message, a known chat, an idle transcript and a
        // status other than "unknown". Resend applies to failed, unknown or stopped messages that
        // are user messages or have no serverId. editOldText is the latest user message created
        // strictly before this one, or "" if there is none.
        MessageRow(
            msg = m,
            atts = attachmentsByMessage[m.localId] ?: emptyList(),
            uploads = uploadsByAttachment,
            speaking = speakingId == m.localId,
            onSpeak = { onSpeak(m) },
            onShare = { onShare(m) },
            rating = m.rating,
            onRate = { r -> onRate(m, r) },
            modelLabel = modelStatus[m.localId],
            canRegenerate = m.role == "assistant" && m.serverId != null && chatServerId != null && !transcriptBusy && m.status != "unknown",
            regenerating = regeneratingId == m.localId,
            onRegenerate = { onRegenerate(m) },
            canResend = (m.status == "failed" || m.status == "unknown" || m.status == "stopped") && (m.serverId == null || m.role == "user"),
            onResend = { onResend(m) },
            canEdit = m.role == "user" && chatServerId != null && !transcriptBusy,
            onEdit = { onEdit(m) },
            editOldText = messages.lastOrNull { it.role == "user" && it.createdAt < m.createdAt }?.content.orEmpty(),
            onGenerateDiagram = onGenerateDiagram,
            onDiagramSaved = onDiagramSaved,
        )
    }
}
