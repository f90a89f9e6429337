/*
 * Renders the cancel button label in the palette's muted colour, whatever the input state.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelButtonLabel(palette: BranozaPalette) =
    Text("Отмена", color = palette.textMuted)
