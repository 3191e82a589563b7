/*
 * Keeps isHolding true from the moment a press lands until the pointer lifts or the gesture is
 * cancelled, so other code can watch the flag to track the hold.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.awakeningTapGestures(
    isHolding: MutableState<Boolean>
) {
    detectTapGestures(
        onPress = {
            awaitHoldRelease(isHolding, it)
        }
    )
}

private suspend fun PressGestureScope.awaitHoldRelease(
    isHolding: MutableState<Boolean>,
    offset: Offset
) {
    isHolding.value = true
    // This suspends until the pointer goes up or the press is cancelled; its boolean result is
    // ignored, so both outcomes end the hold the same way.
    tryAwaitRelease()
    isHolding.value = false
}
