/*
 * Computes an offset that centres the popup on the anchor and places it above the anchor, clamped
 * between side margins and below a top inset.
 */
package ai.branoza.chat.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Позиция попапа над якорем: по центру якоря, с отступами от краёв окна и сверху. */
class CenteredAboveAnchorPositionProvider(
    private val gapPx: Int,
    private val edgePx: Int,
    private val topInsetPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val contentWidth = popupContentSize.width.coerceAtMost(windowSize.width - edgePx * 2)
        // maxX never drops below edgePx, so coerceIn always gets a valid range even when the
        // content fills the window.
        val maxX = (windowSize.width - edgePx - contentWidth).coerceAtLeast(edgePx)
        val anchorCenterX = anchorBounds.center.x
        // Example: window 400, edge 16, popup 100, anchor centre 370 gives 320, which is clamped
        // to maxX 284.
        val readableX = (anchorCenterX - contentWidth / 2)
            .coerceIn(edgePx, maxX)
        val aboveY = anchorBounds.top - popupContentSize.height - gapPx

        // The y value is clamped to topInsetPx, so a tall popup can overlap its anchor.
        return IntOffset(
            x = readableX,
            y = aboveY.coerceAtLeast(topInsetPx),
        )
    }
}
