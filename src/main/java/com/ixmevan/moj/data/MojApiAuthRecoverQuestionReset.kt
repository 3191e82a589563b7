/*
 * Resets a password by answering the security question: it posts the username, answer and new
 * password as JSON on the IO dispatcher and turns the reply into an AuthActionResult. On ok=true,
 * any non-blank session_id in the reply is saved to MojApi.prefs. Otherwise the server's detail
 * text, or a fixed fallback, becomes the failure message, and any exception becomes a failed
 * connection result.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MojApi.authRecoverQuestionReset(
    username: String, answer: String, newPassword: String
): AuthActionResult = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
            .put("username", username)
            .put("answer", answer)
            .put("new_password", newPassword)

        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/auth/recover/question-reset")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val resp = MojApi.client.newCall(req).execute()
        val text = resp.body?.string() ?: "{}"
        val j = JSONObject(text)

        // The HTTP status is not checked here; only the JSON ok flag decides success, and a
        // missing body parses as {} and so counts as failure.
        if (j.optBoolean("ok", false)) {
            val sessionId = j.optString("session_id", "")
            if (sessionId.isNotBlank()) {
                // If prefs is null, the new session id is still returned in the result but is not
                // stored.
                MojApi.prefs?.edit()?.putString("session_id", sessionId)?.apply()
            }
            AuthActionResult(true, "رمز بازنشانی شد و وارد شدید", sessionId = sessionId)
        } else {
            AuthActionResult(false,
                j.optString("detail", "پاسخ سوال امنیتی نادرست است"))
        }
    } catch (e: Exception) {
        AuthActionResult(false, "خطای اتصال: ${e.message}")
    }
}
