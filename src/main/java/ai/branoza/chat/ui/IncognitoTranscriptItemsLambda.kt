package ai.branoza.chat.ui

import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.MessageEntity
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Lambda used by the `items(...)` block in [IncognitoTranscript]. */
class IncognitoTranscriptItemsLambda(
    private val items: List<IncognitoMessage>,
    private val speakingId: String?,
    private val onSpeak: (IncognitoMessage) -> Unit,
    private val onShare: (IncognitoMessage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; otherwise items[index] throws.
        val message = items[index]
        // IncognitoMessage has no attachments; adapt it to the MessageEntity shape MessageRow expects.
        val entity = MessageEntity(
            "incognito",
            message.id,
            "incognito",
            null,
            role = message.role,
            content = message.content,
            createdAt = 0L,
            status = message.status,
            error = message.error,
            reasoning = message.reasoning,
        )
        // Keyed on onSpeak and message, so MessageRow gets the same callbacks across
        // recompositions until either key changes.
        val speak = remember(onSpeak, message) { { onSpeak(message) } }
        val share = remember(onShare, message) { { onShare(message) } }
        // No attachments are passed and regeneration is disabled for incognito messages.
        MessageRow(
            message = entity,
            attachments = emptyList<AttachmentEntity>(),
            isSpeaking = speakingId == message.id,
            onSpeak = speak,
            onShare = share,
            canRegenerate = false,
        )
    }
}
