/*
 * Logs in with a username and password under the current session header. On success it saves the
 * returned session id to preferences and also passes it back in the result. Failures carry the
 * server's detail or the exception message.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MojApi.authLogin(username: String, password: String): AuthActionResult = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().put("username", username).put("password", password)
        val req = Request.Builder().url("${MojApi.BASE_URL}/api/auth/login")
            .header("X-Session-ID", MojApi.sessionId)
            .post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        val body = MojApi.client.newCall(req).execute().body?.string() ?: "{}"
        val j = JSONObject(body)
        if (j.optBoolean("ok", false)) {
            val newSid = j.optString("session_id", "")
            // A blank id is not written, yet the call still reports success and returns that blank
            // id. A null prefs also skips the save.
            if (newSid.isNotBlank()) MojApi.prefs?.edit()?.putString("session_id", newSid)?.apply()
            AuthActionResult(true, "با موفقیت وارد شدید", newSid)
        } else {
            AuthActionResult(false, j.optString("detail", "نام کاربری یا رمز عبور نادرست است"))
        }
    } catch (e: Exception) {
        AuthActionResult(false, "خطای اتصال: ${e.message}")
    }
}
