/*
 * Submits a one-time code and, on success, stores the returned session and user details in
 * `MojApi` and its preferences before returning them as an `OtpVerifyResult`. Every outcome,
 * including exceptions, becomes a result object and is never thrown.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Verify OTP code.
 * Returns session, user info, and companion info.
 */
internal suspend fun MojApi.verifyOtp(mobile: String, code: String, userName: String): OtpVerifyResult = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because `execute()` blocks.
    try {
        val bodyJson = JSONObject().apply {
            put("mobile", mobile)
            put("code", code)
            put("user_name", userName)
            put("session_id", MojApi.sessionId)
        }.toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/auth/otp/verify")
            .header("X-Session-ID", MojApi.sessionId)
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        // The HTTP status is not checked, so an error reply's JSON body is still read for its `ok`
        // and `detail` fields.
        val json = JSONObject(MojApi.client.newCall(req).execute().body?.string() ?: "{}")

        // Only an explicit `"ok": true` counts as success. A missing field or an empty body is
        // treated as failure.
        if (json.optBoolean("ok", false)) {
            // Update session_id, phone and user name in prefs
            val newSession = json.optString("session_id", "")
            // A blank or missing session keeps the existing `MojApi.sessionId`, yet `sessionId` in
            // the result is then empty.
            if (newSession.isNotBlank()) {
                MojApi.sessionId = newSession
                MojApi.prefs?.edit()?.putString("session_id", newSession)?.apply()
            }
            // Falls back to the entered mobile number when the server sends no phone.
            val phone = json.optString("phone_number", mobile)
            MojApi.prefs?.edit()?.putString("user_phone", phone)?.apply()
            // The name is saved only when non-blank, so an empty entered name with no server name
            // leaves the stored name unchanged.
            val uName = json.optString("user_name", userName)
            if (uName.isNotBlank()) MojApi.prefs?.edit()?.putString("user_name", uName)?.apply()

            OtpVerifyResult(
                ok            = true,
                isNew         = json.optBoolean("is_new", false),
                sessionId     = newSession,
                phoneNumber   = phone,
                userName      = uName,
                companionName = json.optString("companion_name", ""),
                avatarUrl     = json.optString("avatar_url", ""),
                message       = json.optString("message", "شماره همراه تایید شد ✨"),
            )
        } else {
            // The server's `detail` text is shown when present, otherwise a fixed message.
            OtpVerifyResult(
                ok      = false,
                message = json.optString("detail", "کد تایید اشتباه یا منقضی است"),
            )
        }
    } catch (e: Exception) {
        // The exception's message is appended to a fixed prefix and may be "null" when the
        // exception has none.
        OtpVerifyResult(false, message = "خطای ارتباط: ${e.message}")
    }
}
