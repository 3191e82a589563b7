/*
 * Posts a recovery code to restore an account. On success it stores the server's new session id in
 * preferences under session_id. Every outcome, including network or JSON parse errors, comes back
 * as a DropResult carrying a message for the user.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MojApi.accountRecover(code: String): DropResult = withContext(Dispatchers.IO) { try {
    val req = Request.Builder().url("${MojApi.BASE_URL}/api/account/recover")
        .header("X-Session-ID", MojApi.sessionId)
        .post(JSONObject().put("code", code).toString().toRequestBody("application/json".toMediaType())).build()
    val body = MojApi.client.newCall(req).execute().body?.string() ?: "{}"
    val j = JSONObject(body)
    if (j.optBoolean("ok", false)) {
        val newSid = j.optString("session_id", "")
        // An ok reply without a session id is still reported as failure, since there is nothing to
        // store.
        if (newSid.isNotBlank()) {
            // When prefs is null the save is skipped silently, but success is still reported.
            MojApi.prefs?.edit()?.putString("session_id", newSid)?.apply()
            DropResult(true, "✓ برگشتی — ${j.optString("name", "همدمت")} اینجاست")
        } else {
            DropResult(false, "نشستی پیدا نشد")
        }
    } else {
        // The error values not_found and bad_code get specific messages. Anything else gets a
        // generic one.
        val msg = when (j.optString("error")) {
            "not_found" -> "این کد به هیچ حسابی نمی\u200cخورد"
            "bad_code" -> "کد باید ۱۲ حرف باشد"
            else -> "بازیابی نشد"
        }
        DropResult(false, msg)
    }
} catch (e: Exception) { DropResult(false, "ارتباط با سرور برقرار نشد") }
}
