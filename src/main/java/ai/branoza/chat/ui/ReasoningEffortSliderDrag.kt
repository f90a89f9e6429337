package ai.branoza.chat.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt

/**
 * Pointer handling for [ReasoningEffortSlider]: tracks the unsnapped drag position in the
 * motion's display value and selects the nearest level when the pointer is released.
 */
internal suspend fun AwaitPointerEventScope.reasoningEffortSliderDrag(
    motion: EffortMotion,
    haptics: HapticFeedback,
    maxIndex: Int,
    inputScope: PointerInputScope,
    focused: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    currentLevels: State<List<String>>,
    currentOnSelect: State<(String) -> Unit>,
) {
    // Passing requireUnconsumed = false lets a press start a drag even after another handler
    // consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()

    val pointerId = down.id
    fun positionAt(x: Float): Float = with(inputScope) {
        // Each level owns one of maxIndex + 1 equal slots (integer division). With width 400 and
        // maxIndex 4, slotW is 80, and x = 200 maps to position 2.0.
        val slotW = size.width / (maxIndex + 1)
        ((x - slotW / 2) / slotW).coerceIn(0f, maxIndex.toFloat())
    }
    var position = positionAt(down.position.x)
    // Starting from the press position means the first haptic fires only when the nearest level
    // changes.
    var lastStepIdx = position.roundToInt()
    focused.value = true
    dragging.value = true
    motion.display.floatValue = position
    var settled = false

    try {
        while (true) {
            val event = awaitPointerEvent()
            val pointer = event.changes.firstOrNull { it.id == pointerId }
            if (pointer == null) {
                // The tracked pointer is gone, so the loop exits without selecting a level.
                break
            }
            if (!pointer.pressed) {
                pointer.consume()
                settled = true
                break
            }
            val delta = pointer.positionChange()
            // Events with no movement are skipped and left unconsumed.
            if (delta == Offset.Zero) continue
            position = positionAt(pointer.position.x)
            motion.display.floatValue = position
            val rounded = position.roundToInt()
            if (rounded != lastStepIdx) {
                lastStepIdx = rounded
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            pointer.consume()
        }
    } finally {
        // Also runs on cancellation; only a released pointer selects a level.
        if (settled) {
            val snap = effortClamp(position, 0f, maxIndex.toFloat()).roundToInt()
            // getOrNull means nothing is selected if the list has fewer than maxIndex + 1 levels.
            currentLevels.value.getOrNull(snap)?.let { currentOnSelect.value(it) }
        }
        dragging.value = false
    }
}
