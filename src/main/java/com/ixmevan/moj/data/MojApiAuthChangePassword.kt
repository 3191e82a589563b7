/*
 * Sends the current and new password for the session's account and wraps the outcome in an
 * AuthActionResult. Success gets a fixed message, a refusal gets the server's detail text, and
 * connection or parsing errors get the exception's message.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MojApi.authChangePassword(currentPassword: String, newPassword: String): AuthActionResult = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject()
            .put("current_password", currentPassword)
            .put("new_password", newPassword)
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/auth/change-password")
            .header("X-Session-ID", MojApi.sessionId)
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // A null body is parsed as an empty object, so ok reads as false and the default refusal
        // text is used.
        val body = MojApi.client.newCall(req).execute().body?.string() ?: "{}"
        val j = JSONObject(body)
        if (j.optBoolean("ok", false)) {
            AuthActionResult(true, "رمز عبور با موفقیت به\u200cروزرسانی شد")
        } else {
            // The server's detail string is shown as is. The fallback text applies only when
            // detail is absent.
            AuthActionResult(false, j.optString("detail", "خطا در تغییر رمز عبور"))
        }
    } catch (e: Exception) {
        AuthActionResult(false, "خطای اتصال: ${e.message}")
    }
}
