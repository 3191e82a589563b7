/*
 * Animates a horizontal offset back to zero with the default spec, suspending until done.
 */
package com.ixmevan.moj.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun resetOffsetAnimation(
    offsetX: Animatable<Float, AnimationVector1D>,
) {
    offsetX.animateTo(0f)
}
