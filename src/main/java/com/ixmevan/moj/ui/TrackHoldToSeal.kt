package com.ixmevan.moj.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.trackHoldToSeal(isHolding: MutableState<Boolean>) {
    // requireUnconsumed = false lets the hold start even when another handler has already consumed
    // the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    isHolding.value = true
    var pressed = true
    // Holding lasts until the first pointer is released or disappears from the event.
    while (pressed) {
        val event = awaitPointerEvent()
        pressed = event.changes.firstOrNull { it.id == down.id }?.pressed == true
    }
    // Reached only once the tracked pointer is up or gone, so a second finger cannot keep the hold
    // alive.
    isHolding.value = false
}
