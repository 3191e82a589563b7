/*
 * Checks the entered code against the phone and name, and on success marks the phone verified in
 * state and prefs.
 */
package com.ixmevan.moj.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.verifyOtp

internal suspend fun verifyOtpAndUpdate(
    idPrefs: SharedPreferences,
    isOtpLoading: MutableState<Boolean>,
    otpMsg: MutableState<String?>,
    userPhone: MutableState<String>,
    otpCode: MutableState<String>,
    userName: MutableState<String>,
    phoneVerified: MutableState<Boolean>
) {
    // Clearing the old message first keeps stale send or error text hidden while the request runs.
    isOtpLoading.value = true; otpMsg.value = null
    val result = MojApi.verifyOtp(userPhone.value, otpCode.value, userName.value)
    isOtpLoading.value = false
    if (result.ok) {
        phoneVerified.value = true
        otpMsg.value = "\u0634\u0645\u0627\u0631\u0647 \u0647\u0645\u0631\u0627\u0647 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u062a\u0627\u06cc\u06cc\u062f \u0634\u062f \u2728"
        // Uses the same keys as saveIdentityPrefs, so the verified phone and name persist without
        // a full save.
        idPrefs.edit()
            .putBoolean("id_phone_verified", true)
            .putString("id_user_phone", userPhone.value)
            .putString("id_user_name", userName.value)
            .apply()
    } else {
        otpMsg.value = result.message
    }
}
