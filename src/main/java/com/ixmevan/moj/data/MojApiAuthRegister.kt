/*
 * Creates an account from a username, password and security question and answer, posted as JSON
 * with the current session header. Unlike the recovery calls, it stores no session id; on ok=true
 * it returns only the rescue_code from the reply, which is empty if absent.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MojApi.authRegister(
    username: String, password: String, secQ: String, secA: String
): AuthActionResult = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("security_question", secQ)
            .put("security_answer", secA)

        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/auth/register")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()

        val resp = MojApi.client.newCall(req).execute()
        val text = resp.body?.string() ?: "{}"
        val j = JSONObject(text)

        // Success depends only on the JSON ok field, so a non-2xx reply is reported through its
        // detail text or the fallback registration error.
        if (j.optBoolean("ok", false)) 
            AuthActionResult(true, "همدم با موفقیت ماندگار شد!", rescueCode = j.optString("rescue_code", ""))
        else 
            AuthActionResult(false, j.optString("detail", "خطا در ثبت\u200cنام"))
    } catch (e: Exception) {
        AuthActionResult(false, "خطای اتصال: ${e.message}")
    }
}
