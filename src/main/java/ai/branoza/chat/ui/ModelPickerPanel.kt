package ai.branoza.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/**
 * The dropdown contents for the model picker: a header, a search field
 * while there are models to search, and the sectioned catalogue list (or
 * an empty / not-found state).
 */
@Composable
fun ModelPickerPanel(
    models: List<ModelOption>,
    selected: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the query across configuration changes such as rotation.
    var search by rememberSaveable { mutableStateOf("") }
    // `remember` keyed on both inputs so a recomposition that touches
    // neither doesn't rebuild the sections.
    val shown = remember(models, search) { modelSections(models, search) }
    val palette = branoza
    val panelShape = RoundedCornerShape(18.dp)
    // Clip comes before background so the fill follows the rounded corners, and the border uses
    // the same shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(elevation = 0.dp, shape = panelShape, clip = false)
            .clip(panelShape)
            .background(palette.surface)
            .border(1.dp, palette.borderSubtle, panelShape),
    ) {
        ModelPickerHeader(
            onDismiss = onDismiss,
            modifier = Modifier.padding(start = 16.dp, end = 10.dp, top = 12.dp, bottom = 10.dp),
        )
        // The search field is only shown when there are models to search.
        if (models.isNotEmpty()) {
            // Counts options across all sections, e.g. sections of 3 and 2 models give 5.
            ModelSearchField(
                query = search,
                count = shown.sumOf { it.options.size },
                onQueryChange = { search = it },
                radius = 12.dp,
                modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
            )
        }
        when {
            models.isEmpty() -> {
                // Weight with fill = false caps the state at the height left below the header and
                // search field, without stretching shorter content.
                CatalogueEmptyState(modifier = Modifier.weight(1f, fill = false))
            }
            // Checked after models.isEmpty(), so an empty catalogue gets its own state and this
            // branch means only that the search matched nothing.
            shown.isEmpty() -> {
                // Nothing matches the search; clearing it brings the list back.
                NoModelsFoundState(
                    onResetSearch = { search = "" },
                    modifier = Modifier.weight(1f, fill = false),
                )
            }
            else -> {
                ModelCatalogList(
                    sections = shown,
                    selectedId = selected,
                    onSelect = onSelect,
                    onDismiss = onDismiss,
                    modifier = Modifier.weight(1f, fill = false),
                    contentPadding = PaddingValues(start = 6.dp, end = 6.dp, bottom = 6.dp),
                )
            }
        }
    }
}
