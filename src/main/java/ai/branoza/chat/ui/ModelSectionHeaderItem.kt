package ai.branoza.chat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Section header row in the model catalog list. */
private class ModelSectionHeaderItem(private val section: ModelSection) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
    ) {
        // The item scope is unused; the header gets only the section title and its option count.
        SectionHeader(section.title, section.options.size)
    }
}
