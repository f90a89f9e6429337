/*
 * Draws a 16 dp up-chevron icon tinted with the palette's secondary text color, with a content
 * description that accessibility services read aloud.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PreviousMatchIcon(palette: BranozaPalette) {
    Icon(imageVector = BranozaIcons.chevronUp, contentDescription = "Предыдущее совпадение", modifier = Modifier.size(16.dp), tint = palette.textSecondary)
}
