/*
 * Resets a password using a rescue code instead of a security answer, with the same request,
 * parsing and session-saving steps as the question reset but sent to the rescue endpoint. A
 * successful reply also carries new_rescue_code, which is passed back in the result so the caller
 * can show it; if that field is missing, the result holds an empty string.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MojApi.authRecoverRescueReset(
    username: String, rescueCode: String, newPassword: String
): AuthActionResult = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
            .put("username", username)
            .put("rescue_code", rescueCode)
            .put("new_password", newPassword)

        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/auth/recover/rescue")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val resp = MojApi.client.newCall(req).execute()
        // A null body falls back to {}, so JSONObject still parses and the ok check below reports
        // failure instead of throwing.
        val text = resp.body?.string() ?: "{}"
        val j = JSONObject(text)

        if (j.optBoolean("ok", false)) {
            val sessionId = j.optString("session_id", "")
            if (sessionId.isNotBlank()) {
                MojApi.prefs?.edit()?.putString("session_id", sessionId)?.apply()
            }
            AuthActionResult(
                true,
                "رمز با کد نجات تغییر کرد",
                sessionId = sessionId,
                rescueCode = j.optString("new_rescue_code", "")
            )
        } else {
            AuthActionResult(false,
                j.optString("detail", "کد نجات نامعتبر است"))
        }
    } catch (e: Exception) {
        // Network errors and malformed JSON both end up here, because JSONObject throws on text
        // that is not a JSON object.
        AuthActionResult(false, "خطای اتصال: ${e.message}")
    }
}
