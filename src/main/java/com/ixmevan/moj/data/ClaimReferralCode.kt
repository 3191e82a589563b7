/*
 * Posts the trimmed referral code on the IO dispatcher with the shared session id and maps the
 * reply to a Result, succeeding only when the status is 2xx and the body's `ok` is true.
 */
package com.ixmevan.moj.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Submit a referral code. Returns the server message on success, or a
 * failure carrying the server's `detail` (or the thrown exception). */
internal suspend fun MojApi.claimReferralCode(code: String): Result<String> = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().put("code", code.trim()).toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/referral/claim")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        // The body is parsed before the status check so a rejected reply can still supply its
        // `detail`; a missing body becomes `{}` and yields the default message.
        val json = JSONObject(resp.body?.string() ?: "{}")
        if (resp.isSuccessful && json.optBoolean("ok", false)) {
            Result.success(json.optString("message", "کد معرف با موفقیت ثبت شد."))
        } else {
            Result.failure(IOException(json.optString("detail", "ثبت کد معرف ناموفق بود.")))
        }
    } catch (e: Exception) { Result.failure(e) }
}
