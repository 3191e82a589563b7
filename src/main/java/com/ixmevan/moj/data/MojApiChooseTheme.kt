/*
 * Sends the theme the session chose, putting the session id in both the body and the header. It
 * returns true only on a 2xx status and false on any exception.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MojApi.chooseTheme(themeId: String): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
            .put("session_id", MojApi.sessionId)
            .put("theme_id", themeId)
            .toString()
        val req = Request.Builder().url("${MojApi.BASE_URL}/api/theme/choose")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // The body is never read; use closes the response once the status is taken.
        MojApi.client.newCall(req).execute().use { it.isSuccessful }
    } catch (_: Exception) { false }
}
