/*
 * Renders a bottom-sheet picker for the chat model. ModelSheet puts ModelSheetContent inside a
 * modal sheet. The content keeps a saveable search query, turns the models and the query into
 * titled sections through modelSections, and shows one of three bodies: an empty-catalogue
 * message, a no-match message, or the lazy list. Tapping an available row calls onSelect with the
 * row's id and then onDismiss. Each row gets its price text from priceLine and money, and the
 * selected row also gets a short reasoning label from shortReasoningLabel.
 */
package ai.branoza.chat.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Applied only to the two top corners of the sheet, so the bottom edge stays square.
 */
private val ModelSheetCornerRadius = 28.dp
/**
 * Title of the section for models whose company is null, empty or blank after trimming.
 */
private const val OtherCompanySectionTitle = "ДРУГИЕ"
private const val RecommendedSectionTitle = "РЕКОМЕНДУЕТСЯ"

/**
 * Maps a normalized level (trimmed, lowercase) to its short label; shortReasoningLabel capitalizes
 * any level missing from this map instead.
 */
private val ReasoningLabels = mapOf(
    "minimal" to "Мин.",
    "low" to "Низ.",
    "medium" to "Сред.",
    "high" to "Выс.",
    "xhigh" to "Сверх.",
    "max" to "Макс.",
    "on" to "Вкл.",
)

/**
 * Levels that mean no reasoning; they are dropped before a label is chosen, so a list made only of
 * these gives no label.
 */
private val NonReasoningLevels = setOf("none", "off", "disabled", "auto")

/**
 * A level's index here is its sort rank; levels not listed rank after all of these.
 */
private val ReasoningOrder = listOf("minimal", "low", "medium", "high", "xhigh", "max", "on")

/**
 * Bottom sheet for choosing the active chat model.
 *
 * @param models    the models to list.
 * @param selectedId the currently selected model id.
 * @param onSelect  called with the id the user picked.
 * @param onDismiss called when the sheet should close.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModelSheet(
    models: List<ModelOption>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // With skipPartiallyExpanded the sheet opens straight to full height and has no half-open
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // dragHandle is null because the content draws its own GrabHandle. The window insets are
    // limited to the IME, so only the keyboard pushes the content when the search field is
    // focused.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = ModelSheetCornerRadius, topEnd = ModelSheetCornerRadius),
        containerColor = branoza.surface,
        contentColor = branoza.textPrimary,
        tonalElevation = 0.dp,
        dragHandle = null,
        contentWindowInsets = { WindowInsets.ime },
    ) {
        // onDismiss serves both the sheet's dismiss request and the content's own close paths (the
        // close button and row taps).
        ModelSheetContent(
            models = models,
            selectedId = selectedId,
            onSelect = onSelect,
            onDismiss = onDismiss,
        )
    }
}

@Composable
fun ModelSheetContent(
    models: List<ModelOption>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the typed query across recreation; the empty default shows every
    // model.
    var query by rememberSaveable { mutableStateOf("") }
    // Keyed on models and query, so sections are rebuilt only when either of them changes, not on
    // every recomposition.
    val sections = remember(models, query) { modelSections(models, query) }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(branoza.surface),
    ) {
        GrabHandle()
        ModelPickerHeader(
            onDismiss = onDismiss,
            modifier = Modifier.padding(start = 20.dp, end = 12.dp, bottom = 12.dp),
        )

        // The search field is hidden while the catalogue is empty. Its count is the number of rows
        // across all sections, e.g. sections of 2 and 3 models give 5.
        if (models.isNotEmpty()) {
            ModelSearchField(
                query = query,
                count = sections.sumOf { it.options.size },
                onQueryChange = { query = it },
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 10.dp),
            )
        }

        when {
            // Checking models.isEmpty() first means an empty sections list on the next branch can
            // only come from a query that matched nothing. Each branch takes weight(1f) so it
            // fills the height left under the header and search field.
            models.isEmpty() -> CatalogueEmptyState(
                modifier = Modifier.weight(1f),
            )
            // Clearing the query makes the remember above rebuild sections from all models.
            sections.isEmpty() -> NoModelsFoundState(
                onResetSearch = { query = "" },
                modifier = Modifier.weight(1f),
            )
            else -> ModelCatalogList(
                sections = sections,
                selectedId = selectedId,
                onSelect = onSelect,
                onDismiss = onDismiss,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
fun ModelCatalogList(
    sections: List<ModelSection>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp),
) {
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = contentPadding,
    ) {
        // LazyColumn keys must be unique across the whole list. modelSections puts each model into
        // exactly one section, so item keys stay unique as long as the input ids are distinct.
        sections.forEach { section ->
            item(key = "section-${section.title}") {
                SectionHeader(section.title, section.options.size)
            }
            items(section.options, key = { it.id }) { option ->
                ModelRow(
                    option = option,
                    selected = option.id == selectedId,
                    onClick = {
                        onSelect(option.id)
                        onDismiss()
                    },
                )
            }
        }
    }
}

/**
 * Filters by the trimmed query and then groups into sections: Recommended first, holding the
 * isAuto models, then one section per company. Matching ignores case and checks displayName or
 * company, so " gpt " matches a model whose name contains "GPT". Example: A(auto), B("openai"),
 * C(" OpenAI "), D(null) become Recommended[A], OPENAI[B, C], then the other-companies section
 * [D].
 */
fun modelSections(models: List<ModelOption>, query: String): List<ModelSection> {
    val normalizedQuery = query.trim()
    val visibleModels = if (normalizedQuery.isEmpty()) {
        models
    } else {
        models.filter { option ->
            option.displayName.contains(normalizedQuery, ignoreCase = true) ||
                option.company?.contains(normalizedQuery, ignoreCase = true) == true
        }
    }
    // An empty result makes ModelSheetContent show NoModelsFoundState.
    if (visibleModels.isEmpty()) return emptyList()

    val sections = mutableListOf<ModelSection>()
    // The Recommended section is added only when at least one auto model survived the filter. Auto
    // models are left out of the provider groups below, so none of them appears twice.
    visibleModels
        .filter(ModelOption::isAuto)
        .takeIf { it.isNotEmpty() }
        ?.let { sections += ModelSection(RecommendedSectionTitle, it) }

    // groupBy keeps the order in which each company first appears, so provider sections follow the
    // input order, not the alphabet. Companies that differ only in case share one group. Null, empty
    // and blank companies all share one group, titled OtherCompanySectionTitle.
    visibleModels
        .filterNot(ModelOption::isAuto)
        .groupBy { it.company?.trim()?.takeIf(String::isNotEmpty)?.uppercase() }
        .forEach { (provider, providerModels) ->
            sections += ModelSection(
                title = provider ?: OtherCompanySectionTitle,
                options = providerModels,
            )
        }
    // The order is always Recommended (if present) followed by the provider groups.
    return sections
}

/**
 * Draws a 36×4 dp rounded bar in place of the sheet's drag handle, which ModelSheet turns off; the
 * bar has no gesture handling of its own.
 */
@Composable
private fun GrabHandle() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(width = 36.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(branoza.borderStrong),
        )
    }
}

/**
 * The title takes weight(1f), which pins the close button to the end of the row.
 */
@Composable
fun ModelPickerHeader(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = "Модель",
            modifier = Modifier.weight(1f),
            color = branoza.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        ModelCloseButton(onDismiss = onDismiss)
    }
}

/**
 * indication = null removes the ripple. Instead, the press state collected from the same
 * interaction source animates the circular background from transparent to muted and back.
 */
@Composable
fun ModelCloseButton(onDismiss: () -> Unit) {
    val pressState = remember { MutableInteractionSource() }
    val pressed by pressState.collectIsPressedAsState()
    val press by animateColorAsState(
        targetValue = if (pressed) branoza.muted else Color.Transparent,
        label = "modelSheetCloseBackground",
    )
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(press)
            .clickable(
                interactionSource = pressState,
                indication = null,
                role = Role.Button,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = BranozaIcons.close,
            contentDescription = "Закрыть",
            tint = branoza.textSecondary,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * The parent owns the query. Every edit, and the clear button, only reports the new text through
 * onQueryChange.
 */
@Composable
fun ModelSearchField(
    query: String,
    count: Int,
    onQueryChange: (String) -> Unit,
    radius: Dp = 14.dp,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(radius))
            .background(branoza.surface2)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = BranozaIcons.search,
            contentDescription = null,
            tint = branoza.textFaint,
            modifier = Modifier.size(18.dp),
        )
        // The decorationBox draws the placeholder first and then field(), so typed text and the
        // cursor sit on top of the placeholder while both share the same start alignment.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            textStyle = TextStyle(color = branoza.textPrimary, fontSize = 15.sp),
            singleLine = true,
            cursorBrush = SolidColor(branoza.amber),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
                .semantics { contentDescription = "Поиск моделей" },
            decorationBox = { field ->
                Box(Modifier, contentAlignment = Alignment.CenterStart) {
                    if (query.isEmpty()) {
                        Text("Поиск моделей", color = branoza.textFaint, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    field()
                }
            },
        )
        // The count shows only while the query is empty, when modelSections has filtered nothing,
        // so it equals the total number of models. Once text is typed, the count is replaced by
        // the clear button.
        if (query.isEmpty()) {
            Text(
                text = count.toString(),
                color = branoza.textFaint,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button) { onQueryChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = BranozaIcons.close,
                    contentDescription = "Очистить поиск",
                    tint = branoza.textMuted,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/**
 * Lays out the title, the row count and a divider line; the line takes the remaining width through
 * weight(1f).
 */
@Composable
private fun SectionHeader(title: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 14.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = branoza.textFaint,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.16.em,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = count.toString(),
            color = branoza.textDim,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.16.em,
            maxLines = 1,
        )
        Spacer(Modifier.width(8.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(branoza.borderSubtle.copy(alpha = 0.6f)),
        )
    }
}

/**
 * Draws one model row. The background is chosen in priority order: selected, then pressed on an
 * available model, then transparent. Unavailable rows are drawn at 0.55 alpha, have no click
 * handler, and show UnavailableBadge instead of the check mark.
 */
@Composable
private fun ModelRow(
    option: ModelOption,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val pressState = remember { MutableInteractionSource() }
    val pressed by pressState.collectIsPressedAsState()
    val background by animateColorAsState(
        targetValue = when {
            selected -> branoza.surface2
            pressed && option.available -> branoza.muted.copy(alpha = 0.55f)
            else -> Color.Transparent
        },
        label = "modelRowBackground",
    )
    // The label is computed for every row, but only the selected row keeps it; every other row
    // gets null.
    val reasoning = shortReasoningLabel(option.reasoningLevels).takeIf { selected }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (option.available) 1f else 0.55f)
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .then(
                if (option.available) {
                    Modifier.clickable(
                        interactionSource = pressState,
                        indication = null,
                        role = Role.Button,
                        onClickLabel = "Выбрать модель",
                        onClick = onClick,
                    )
                } else {
                    Modifier
                }
            )
            .semantics {
                if (selected) {
                    stateDescription = "Выбрана"
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Auto models always use the "auto" icon key, whatever their own iconKey holds.
            BrandTile(
                iconKey = if (option.isAuto) "auto" else option.iconKey,
                company = option.company,
                size = 34.dp,
                selected = selected,
                disabled = !option.available,
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = option.displayName,
                    color = if (selected) branoza.textPrimary else branoza.textSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = priceLine(option),
                    color = branoza.textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The reasoning hint needs both a selected row and an available model.
            if (reasoning != null && option.available) {
                Spacer(Modifier.width(8.dp))
                ReasoningHint(reasoning)
            }
            // An available row shows the check only when selected. An unavailable row always shows
            // the badge, even when it is the selected one.
            if (option.available) {
                if (selected) {
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        imageVector = BranozaIcons.check,
                        contentDescription = null,
                        tint = branoza.amber,
                        modifier = Modifier.size(18.dp),
                    )
                }
            } else {
                Spacer(Modifier.width(8.dp))
                UnavailableBadge(option)
            }
        }
        // Drawn last inside the Box, so the accent overlays the row's leading edge instead of
        // taking space in the Row.
        if (selected) SelectedRowAccent(30.dp)
    }
}

/** Draws the amber accent bar on the leading edge of a selected row, over the row content. */
@Composable
internal fun BoxScope.SelectedRowAccent(height: Dp) {
    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .width(2.dp)
            .height(height)
            .clip(RoundedCornerShape(1.dp))
            .background(branoza.amber),
    )
}

/**
 * An amber 5 dp dot followed by the reasoning label in the same color.
 */
@Composable
private fun ReasoningHint(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(5.dp)
                .clip(CircleShape)
                .background(branoza.amber),
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = text,
            color = branoza.amber,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * A tier that is null, empty or blank leaves only the lock icon. Otherwise the trimmed tier is
 * shown uppercase in an outlined chip before the lock, e.g. " pro " becomes "PRO".
 */
@Composable
private fun UnavailableBadge(option: ModelOption) {
    val tier = option.requiredTier?.trim()?.takeIf(String::isNotEmpty)
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (tier != null) {
            val tierShape = RoundedCornerShape(5.dp)
            Box(
                modifier = Modifier
                    .clip(tierShape)
                    .border(1.dp, branoza.border, tierShape)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = tier.uppercase(),
                    color = branoza.textMuted,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.08.em,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.width(6.dp))
        }
        Icon(
            imageVector = BranozaIcons.lock,
            contentDescription = "Недоступна",
            tint = branoza.textMuted,
            modifier = Modifier.size(15.dp),
        )
    }
}

/**
 * Shown when models exist but none match the query; its button hands the reset back to the caller.
 */
@Composable
fun NoModelsFoundState(
    onResetSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = BranozaIcons.search,
                contentDescription = null,
                tint = branoza.textDim,
                modifier = Modifier.size(28.dp),
            )
            Spacer(Modifier.height(12.dp))
            Text(text = "Ничего не найдено", color = branoza.textSecondary, fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            TextButton(onClick = onResetSearch) { Text("Сбросить поиск") }
        }
    }
}

/**
 * Shown only when the models list itself is empty; it offers no action, only text.
 */
@Composable
fun CatalogueEmptyState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "Модели не загружены",
                color = branoza.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Проверьте подключение и обновите список",
                color = branoza.textMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * When both prices are null, a fixed text replaces the price pair. If only one is null, that slot
 * shows a dash, e.g. input 0.5 with output null gives "$0.50 / — за 1M".
 */
private fun priceLine(option: ModelOption): String {
    val input = option.priceInput
    val output = option.priceOutput
    if (input == null && output == null) return "Без цены за токены"
    return "${money(input)} / ${money(output)} за 1M"
}

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale is, and the format
 * always gives two decimals, e.g. 3.0 gives "$3.00" and 0.1 gives "$0.10".
 */
private fun money(value: Double?): String =
    value?.let { String.format(Locale.US, "$%.2f", it) } ?: "—"

/**
 * Normalizes and filters the levels, sorts them by reasoningRank, and takes the element at index
 * size / 2, which is the upper middle for an even count. Example: ["Medium", " LOW ", "max",
 * "off"] gives candidates [medium, low, max], sorted [low, medium, max], index 1, so medium and
 * its mapped label. ["low", "high"] gives index 1, high. An unknown "turbo" falls back to "Turbo".
 */
fun shortReasoningLabel(levels: List<String>): String? {
    val normalized = levels.map { it.trim().lowercase() }
    val candidates = normalized.filter { it.isNotEmpty() && it !in NonReasoningLevels }
    if (candidates.isEmpty()) return null
    val sorted = candidates.sortedWith(compareBy(::reasoningRank))
    val key = sorted[sorted.size / 2]
    return ReasoningLabels[key]
        ?: key.replaceFirstChar { it.uppercase() }
}

/**
 * Unknown levels get Int.MAX_VALUE, so they sort after every known level. Because sortedWith is
 * stable, several unknown levels keep their input order.
 */
private fun reasoningRank(level: String): Int {
    val index = ReasoningOrder.indexOf(level)
    return if (index >= 0) index else Int.MAX_VALUE
}
