/*
 * Shows a small 12 sp label whose text and colour both follow a flag that the caller owns and
 * toggles.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Подпись кнопки: «Скопировано» после копирования, иначе «Копировать»; цвет amberText или textMuted. */
@Composable
internal fun RowScope.CodeBlockCopyLabel(palette: BranozaPalette, copied: MutableState<Boolean>) {
    // Reading copied.value during composition subscribes this label, so it recomposes whenever the
    // caller changes the flag.
    Text(
        text = if (copied.value) "Скопировано" else "Копировать",
        color = if (copied.value) palette.amberText else palette.textMuted,
        style = TextStyle(fontSize = 12.sp),
    )
}
