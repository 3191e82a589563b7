/*
 * Asks the server to claim an account for the current session by posting an empty JSON object. It
 * returns true with the server's code on success, or false with a message for the user.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MojApi.accountClaim(): Pair<Boolean, String> = withContext(Dispatchers.IO) { try {
    val req = Request.Builder().url("${MojApi.BASE_URL}/api/account/claim")
        .header("X-Session-ID", MojApi.sessionId)
        .post("{}".toRequestBody("application/json".toMediaType())).build()
    val body = MojApi.client.newCall(req).execute().body?.string() ?: "{}"
    val j = JSONObject(body)
    // A missing ok field counts as failure. On success, a missing code becomes an empty string.
    if (j.optBoolean("ok", false)) {
        true to j.optString("code", "")
    } else {
        // Only the already_linked error gets its own message. Every other refusal shares one
        // generic message.
        val msg = if (j.optString("error") == "already_linked") "این حساب قبلاً وصل شده" else "ساخت حساب نشد"
        false to msg
    }
} catch (e: Exception) { false to "ارتباط با سرور برقرار نشد" }
}
