/*
 * Drives two shared tilt states from a drag gesture: movement accumulates while the finger is
 * down, and ending the drag resets both to zero.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectGyroTilt(
    gyroTiltX: MutableFloatState,
    gyroTiltY: MutableFloatState
) {
    detectDragGestures(
        onDragStart = { },
        onDragEnd = {
            gyroTiltX.floatValue = 0f
            gyroTiltY.floatValue = 0f
        },
        onDrag = { change: PointerInputChange, dragAmount: Offset ->
            change.consume()
            gyroTiltX.floatValue += dragAmount.x * 0.04f
            gyroTiltY.floatValue -= dragAmount.y * 0.04f
        }
    )
}
