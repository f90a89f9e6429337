/*
 * Draws a full-width text button inside a lazy list item that calls the supplied callback when
 * tapped; any loading happens in that callback, not here.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Renders the row that loads older messages. */
internal class TranscriptLoadOlderItem(
    private val onLoadOlder: () -> Unit,
    private val palette: BranozaPalette,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // fillMaxWidth stretches the button, and so its tap area, across the whole row width.
        TextButton(
            onClick = onLoadOlder,
            modifier = Modifier.fillMaxWidth(),
            content = {
                Text(
                    text = "Показать предыдущие сообщения",
                    color = palette.textMuted,
                    style = TextStyle(fontSize = 13.sp),
                )
            },
        )
    }
}
