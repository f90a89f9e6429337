/*
 * Adapts VoiceInputController.observe into a plain (String) -> Unit function value.
 */
package ai.branoza.chat.ui

private class VoiceDraftObserver(private val receiver: VoiceInputController) : (String) -> Unit {
    override fun invoke(text: String) = receiver.observe(text)
}
