/*
 * Binds one message to the share callback as a no-argument action.
 */
package ai.branoza.chat.ui

internal class ShareItemAction(
    private val onShare: (IncognitoMessage) -> Unit,
    private val item: IncognitoMessage
) : () -> Unit {
    override fun invoke() {
        onShare(item)
    }
}
