/*
 * After one second, lowers a positive countdown by one; zero or below returns at once.
 */
package com.ixmevan.moj.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

internal suspend fun runOtpCountdown(otpCountdown: MutableIntState) {
    if (otpCountdown.intValue > 0) {
        delay(1000)
        otpCountdown.intValue = otpCountdown.intValue - 1
    }
}
