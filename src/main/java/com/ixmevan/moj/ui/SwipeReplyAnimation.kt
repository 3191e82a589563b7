/*
 * On swipe release, fires onReply when the drag passed 90 in either direction, then springs the
 * offset back to zero.
 */
package com.ixmevan.moj.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import com.ixmevan.moj.data.Message

internal suspend fun swipeReplyAnimation(
    offsetX: Animatable<Float, AnimationVector1D>,
    onReply: (Message) -> Unit,
    message: Message,
) {
    val finalX = offsetX.value
    // abs makes left and right drags count equally: -95 triggers a reply, 89 does not.
    if (kotlin.math.abs(finalX) >= 90f) {
        onReply(message)
    }

    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 200f,
        ),
    )
}
