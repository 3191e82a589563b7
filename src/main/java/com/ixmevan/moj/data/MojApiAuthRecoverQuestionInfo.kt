/*
 * Fetches the security question for a username. On success the question text travels as the
 * result's text. Otherwise the result carries the server's detail, a default, or the exception
 * message.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MojApi.authRecoverQuestionInfo(username: String): AuthActionResult = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().put("username", username)
        // Unlike the other calls here, this request sends no X-Session-ID header, so it carries
        // only the username.
        val req = Request.Builder().url("${MojApi.BASE_URL}/api/auth/recover/question-info")
            .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        val body = MojApi.client.newCall(req).execute().body?.string() ?: "{}"
        val j = JSONObject(body)
        // An ok reply without a question yields success with empty text.
        if (j.optBoolean("ok", false)) AuthActionResult(true, j.optString("question", ""))
        else AuthActionResult(false, j.optString("detail", "سوال امنیتی یافت نشد"))
    } catch (e: Exception) {
        AuthActionResult(false, "خطای اتصال: ${e.message}")
    }
}
