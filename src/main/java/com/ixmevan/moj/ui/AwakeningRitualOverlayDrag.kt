/*
 * Turns drag gestures into scaled offsets held in two shared float states, consuming each move so
 * other handlers skip it, and snaps both back to zero on release.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awakeningRitualDrag(
    dragX: MutableFloatState,
    dragY: MutableFloatState
) {
    // Each pixel moves the state by 0.05, so a 40 px rightward drag adds 2 to dragX, while dragY
    // is subtracted, so dragging upward raises it.
    detectDragGestures(
        onDragEnd = {
            dragX.floatValue = 0f
            dragY.floatValue = 0f
        },
        onDrag = { change, dragAmount ->
            change.consume()
            dragX.floatValue += dragAmount.x * 0.05f
            dragY.floatValue -= dragAmount.y * 0.05f
        }
    )
}
