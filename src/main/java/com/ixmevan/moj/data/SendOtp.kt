/*
 * Asks the server to send a one-time code to a mobile number and converts the reply into an
 * OtpSendResult. Network and parse errors become a result with ok = false carrying the exception
 * message.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MojApi.sendOtp(
    mobile: String
): OtpSendResult = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().put("mobile", mobile)
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/auth/otp/send")
            .header("X-Session-ID", MojApi.sessionId)
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The HTTP status is not checked; an error reply's body is parsed the same way, and ok
        // defaults to false when absent.
        val body = MojApi.client.newCall(req).execute().body?.string() ?: "{}"
        val obj = JSONObject(body)
        OtpSendResult(
            ok         = obj.optBoolean("ok", false),
            message    = obj.optString("detail", obj.optString("message", "")),
            expiresIn  = obj.optInt("expires_in", 180),
            retryAfter = obj.optInt("retry_after", 0),
            // The code itself, when the server sends it back (no SMS gateway).
            devCode    = obj.optInt("dev_code", 0).takeIf { it > 0 }
        )
    } catch (e: Exception) {
        OtpSendResult(false, "خطای اتصال به سرور: ${e.message}")
    }
}
