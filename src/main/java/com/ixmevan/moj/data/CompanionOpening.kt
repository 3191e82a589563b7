package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Ask the backend for an opening message for the given tone. Returns the
 * trimmed text (at least 20 characters) plus its `kind` (default "none"),
 * or null on any network/parse failure. */
internal suspend fun MojApi.getOpening(tone: String): Pair<String, String>? = withContext(Dispatchers.IO) {
    try {
        // The tone is sent exactly as given.
        val body = JSONObject().put("tone", tone).toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/companion/opening")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); null } else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // A 2xx reply still needs `ok: true`. Otherwise the result is null.
            if (!json.optBoolean("ok", false)) null else {
                val text = json.optString("text", "").trim()
                // Text shorter than 20 characters after trimming counts as no opening, so 19
                // characters yields null.
                if (text.length < 20) null else text to json.optString("kind", "none")
            }
        }
    } catch (e: Exception) { null }
}
