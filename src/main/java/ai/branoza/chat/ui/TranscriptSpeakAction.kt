package ai.branoza.chat.ui

import ai.branoza.chat.data.db.MessageEntity

/** Forwards a speak request for one transcript message. */
internal class TranscriptSpeakAction(
    private val onSpeak: (MessageEntity) -> Unit,
    private val item: MessageEntity,
) : () -> Unit {
    /**
     * Binds one message so callers get a no-argument callback.
     */
    override fun invoke() {
        onSpeak(item)
    }
}
