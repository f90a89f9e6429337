/*
 * Draws fixed confirm text as a RowScope extension, so callers invoke it within a row-scoped slot
 * such as a button's content.
 */
package ai.branoza.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The confirm label of the resend dialog. */
internal class ResendAgainLabel(
    private val palette: BranozaPalette,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text("Отправить снова", color = palette.amberText)
    }
}
