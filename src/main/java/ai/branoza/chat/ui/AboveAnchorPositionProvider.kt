/*
 * Places a popup above its anchor, starting at the anchor's left edge; layoutDirection is never
 * read, so right-to-left layouts get the same placement.
 */
package ai.branoza.chat.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Позиция попапа над якорем; у правого края и сверху держит отступ 8 px. */
class AboveAnchorPositionProvider(
    private val gap: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Example: window 400, popup 150, anchor left 300 gives 450 > 392, so x = 242; a popup
        // wider than 384 stays at 8 and runs past the right edge.
        val x = anchorBounds.left.let { left ->
            if (left + popupContentSize.width > windowSize.width - 8) {
                (windowSize.width - 8 - popupContentSize.width).coerceAtLeast(8)
            } else {
                left
            }
        }
        // With no room above, y clamps to 8 and the popup may cover the anchor.
        val y = (anchorBounds.top - popupContentSize.height - gap).coerceAtLeast(8)

        return IntOffset(
            x = x,
            y = y,
        )
    }
}
