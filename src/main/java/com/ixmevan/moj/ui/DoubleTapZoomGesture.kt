/*
 * Toggles zoom on a double tap: a view above scale 1 returns to 1, and a view at scale 1 or below
 * jumps to 2.2. The pan offset resets to zero either way.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDoubleTapZoom(scale: MutableState<Float>, offset: MutableState<Offset>) {
                    detectTapGestures(
                        onDoubleTap = {
                            if (scale.value > 1f) {
                                scale.value = 1f
                                offset.value = Offset.Zero
                            } else {
                                scale.value = 2.2f
                                offset.value = Offset.Zero
                            }
                        }
                    )
                }
