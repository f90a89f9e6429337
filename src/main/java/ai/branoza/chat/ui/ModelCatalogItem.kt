package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** One model row in the model catalog list; captures a flat list of options. */
private class ModelCatalogItem(
    private val items: List<ModelOption>,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val selectedId: String?,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; the row reads the option at that position.
        val model = items[index]
        // Only available models can be picked; picking one also closes the sheet.
        val onClick = remember(model.id, model.available, onSelect, onDismiss) {
            {
                if (model.available) {
                    onSelect(model.id)
                    onDismiss()
                }
            }
        }
        // A null selectedId never equals a model id, so no row shows as selected.
        ModelRow(
            model,
            model.id == selectedId,
            onClick,
        )
    }
}
