/*
 * Shows the composer's model picker panel from the state passed to the constructor, sized to the
 * given width and maximum height. The panel MutableState is shared with the caller and is set to
 * ComposerPanel.NONE after a pick or a dismissal.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class ChatComposerModelPicker(
  private val models: List<ModelOption>,
  private val modelId: String,
  private val onSelectModel: (String) -> Unit,
  private val modelPanelWidth: Dp,
  private val modelPanelMaxHeight: Dp,
  private val panel: MutableState<ComposerPanel>,
) {
  // Picking a model or dismissing the picker closes the panel.
  @Composable
  operator fun invoke() {
      // A pick first forwards the id to onSelectModel, then closes the panel. That wrapper is
      // rebuilt only when onSelectModel changes, and the dismiss lambda is built once.
      ModelPickerPanel(models, modelId,
                       remember(onSelectModel) { { id: String -> onSelectModel(id); panel.value = ComposerPanel.NONE } },
                       remember { { panel.value = ComposerPanel.NONE } },
                       Modifier.width(modelPanelWidth).height(modelPanelMaxHeight))
    }
}
