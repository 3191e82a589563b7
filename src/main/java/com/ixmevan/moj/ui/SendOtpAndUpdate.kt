/*
 * Requests an OTP for the entered phone, with a loading flag set during the call and the outcome
 * shown as a message.
 */
package com.ixmevan.moj.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.sendOtp

internal suspend fun sendOtpAndUpdate(
    isOtpLoading: MutableState<Boolean>,
    otpMsg: MutableState<String?>,
    userPhone: MutableState<String>,
    isOtpSent: MutableState<Boolean>,
    otpCountdown: MutableIntState
) {
    isOtpLoading.value = true; otpMsg.value = null
    val result = MojApi.sendOtp(userPhone.value)
    isOtpLoading.value = false
    // On success the code is marked sent and a 60-second countdown starts, which runOtpCountdown
    // lowers; on failure the result's message is shown.
    if (result.ok) { isOtpSent.value = true; otpCountdown.intValue = 60; otpMsg.value = "\u06a9\u062f \u062a\u0627\u06cc\u06cc\u062f \u06f4 \u0631\u0642\u0645\u06cc \u067e\u06cc\u0627\u0645\u06a9 \u0634\u062f" }
    else otpMsg.value = result.message
}
