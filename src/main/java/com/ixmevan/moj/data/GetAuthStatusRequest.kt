/*
 * Reads the session's registration and account state from the auth status endpoint on
 * Dispatchers.IO and maps it into AuthStatusData. A failed HTTP status or any exception gives
 * AuthStatusData() built from its defaults, so callers always get a value rather than null.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MojApi.getAuthStatus(): AuthStatusData = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/auth/status")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) {
            resp.close()
            AuthStatusData()
        } else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // Each missing key falls back to false or an empty string, so a body of "{}" gives a
            // record with every field at its default.
            AuthStatusData(
                isRegistered = json.optBoolean("is_registered", false),
                hasPhone = json.optBoolean("has_phone", false),
                phoneNumber = json.optString("phone_number", ""),
                username = json.optString("username", ""),
                hasBiometric = json.optBoolean("has_biometric", false),
                hasSecurityQuestion = json.optBoolean("has_security_question", false)
            )
        }
    } catch (e: Exception) {
        AuthStatusData()
    }
}
