/*
 * Runs one hold attempt: while isHolding stays true, it turns elapsed wall-clock time into
 * holdProgress, and at full progress it steps stage through 1, 2 and 3 with pauses. A call made
 * while not holding resets progress to zero.
 */
package com.ixmevan.moj.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Fills the hold progress over 1.8 s; a completed hold copies the key and advances the stages.
internal suspend fun awakeningRitualHold(
    onCopyKey: (String) -> Unit,
    soulKey: String,
    isHolding: MutableState<Boolean>,
    holdProgress: MutableFloatState,
    stage: MutableIntState
) {
    if (isHolding.value) {
        val startTime = System.currentTimeMillis()
        val holdDuration = 1800f

        // The loop ends on release or at full progress; progress is recomputed from startTime
        // rather than accumulated, so at 900 ms it reads 0.5 whatever the frame timing.
        while (isHolding.value && holdProgress.floatValue < 1f) {
            val elapsed = System.currentTimeMillis() - startTime
            holdProgress.floatValue = (elapsed.toFloat() / holdDuration).coerceIn(0f, 1f)

            // The stage changes run inside this coroutine, so cancelling it during either delay
            // stops the sequence before stage 3.
            if (holdProgress.floatValue >= 1f) {
                onCopyKey(soulKey)
                stage.intValue = 1
                CosmicSoundEngine.playAwakeningSwoosh()
                delay(500)
                stage.intValue = 2
                delay(1200)
                stage.intValue = 3
                break
            }
            // Gives about one update per 16 ms display frame.
            delay(16)
        }
    } else {
        holdProgress.floatValue = 0f
    }
}
