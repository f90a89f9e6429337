/*
 * Holds the reasoning levels, the current selection (which may be null) and the select and dismiss
 * callbacks. When invoked it shows a ReasoningPopover labelled with modelName.
 */
package ai.branoza.chat.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal class ReasoningControlContent(
  private val levels: List<String>,
  private val selected: String?,
  private val onSelect: (String) -> Unit,
  private val onDismiss: () -> Unit,
  private val modelName: String,
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
      ReasoningPopover(levels, selected, onSelect, onDismiss, label = modelName)
    }
}
