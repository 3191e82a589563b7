/*
 * Applies pinch zoom and pan from transform gestures to shared scale and offset states. Scale is
 * kept between 1 and 4, and each pan axis is limited to half the extra size the zoom adds on that
 * axis.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPinchZoom(screenWidthPx: Float, screenHeightPx: Float, scale: MutableState<Float>, offset: MutableState<Offset>) {
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale.value = (scale.value * zoom).coerceIn(1f, 4f)
                        if (scale.value > 1f) {
                            // محاسبه مرزهای پن بر اساس مقیاس فعلی
                            val maxPanX = (screenWidthPx * (scale.value - 1f)) / 2f
                            val maxPanY = (screenHeightPx * (scale.value - 1f)) / 2f
                            offset.value = Offset(
                                x = (offset.value.x + pan.x).coerceIn(-maxPanX, maxPanX),
                                y = (offset.value.y + pan.y).coerceIn(-maxPanY, maxPanY)
                            )
                        } else {
                            // At scale 1 there is no room to pan, so the offset is forced back to
                            // zero.
                            offset.value = Offset.Zero
                        }
                    }
                }
