/*
 * Renders the branch-creation button label, amber when the initial text has non-whitespace content
 * and dimmed otherwise.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.BranchButtonLabel(initialText: String, palette: BranozaPalette) =
    Text("Создать ветку", color = if (initialText.isNotBlank()) palette.amberText else palette.textDim)
