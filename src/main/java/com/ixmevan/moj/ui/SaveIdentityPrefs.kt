/*
 * Copies the current identity-setup values and step number from Compose state holders into shared
 * preferences as one batched edit.
 */
package com.ixmevan.moj.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Each holder's value is read when this is called; later changes are not stored until it runs
 * again.
 */
internal fun saveIdentityPrefs(
    idPrefs: SharedPreferences,
    step: MutableIntState,
    birthYear: MutableState<String>,
    birthMonth: MutableState<String>,
    birthDay: MutableState<String>,
    userName: MutableState<String>,
    userPhone: MutableState<String>,
    phoneVerified: MutableState<Boolean>,
    companionName: MutableState<String>,
    selfChooseCompanionName: MutableState<Boolean>,
    userGender: MutableState<String>,
    companionGender: MutableState<String>,
    companionTone: MutableState<String>,
    sadPref: MutableState<String>
) {
    // Keys share the id_ prefix, and the phone, name and verified keys match those written by
    // verifyOtpAndUpdate; apply writes to disk asynchronously.
    idPrefs.edit()
        .putInt("id_step", step.intValue)
        .putString("id_birth_year", birthYear.value)
        .putString("id_birth_month", birthMonth.value)
        .putString("id_birth_day", birthDay.value)
        .putString("id_user_name", userName.value)
        .putString("id_user_phone", userPhone.value)
        .putBoolean("id_phone_verified", phoneVerified.value)
        .putString("id_companion_name", companionName.value)
        .putBoolean("id_self_choose_name", selfChooseCompanionName.value)
        .putString("id_user_gender", userGender.value)
        .putString("id_companion_gender", companionGender.value)
        .putString("id_companion_tone", companionTone.value)
        .putString("id_sad_pref", sadPref.value)
        .apply()
}
