/*
 * Exchanges a recovery key for a session on the server and stores the result in MojApi.sessionId,
 * which the other request helpers send as their X-Session-ID header. The blocking call runs on the
 * IO dispatcher and reports the outcome through Result instead of throwing.
 */
package com.ixmevan.moj.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MojApi.recoverSession(key: String): Result<Boolean> = withContext(Dispatchers.IO) {
    try {
        // The key is trimmed once here and again as the fallback below, so surrounding whitespace
        // never reaches the server or the stored id.
        val obj = JSONObject().put("soul_key", key.trim())
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/recover")
            .post(obj.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        // A non-2xx reply closes the response to release the connection and fails with a fixed
        // localized message, leaving sessionId untouched.
        if (!resp.isSuccessful) {
            resp.close()
            return@withContext Result.failure(
                IOException("کلید نامعتبر است")
            )
        }
        val json = JSONObject(resp.body?.string() ?: "{}")
        // An empty body parses as "{}", so the trimmed key itself then becomes the session id.
        MojApi.sessionId = json.optString("session_id", key.trim())
        Result.success(true)
    } catch (e: Exception) {
        Result.failure(e)
    }
}
