/*
 * Jumps the offset straight to an already clamped value, with no animation and cancelling any
 * running one.
 */
package com.ixmevan.moj.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapOffsetAnimation(
    offsetX: Animatable<Float, AnimationVector1D>,
    clamped: Float,
) {
    offsetX.snapTo(clamped)
}
