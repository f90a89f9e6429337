/*
 * Binds one message to the speak callback as a no-argument action.
 */
package ai.branoza.chat.ui

internal class SpeakItemAction(private val onSpeak: (IncognitoMessage) -> Unit, private val item: IncognitoMessage) :
    () -> Unit {
    override fun invoke() = onSpeak(item)
}
