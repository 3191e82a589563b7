package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST JSON to `path`, returning the parsed response whatever its status,
 * so callers can surface the server's reason; null on failure. */
internal suspend fun dropPost(path: String, body: String): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder().url("${MojApi.BASE_URL}$path")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // The status is never checked, so an error reply's JSON is returned too. An empty body
        // gives an empty object, and a non-JSON body gives null.
        JSONObject(MojApi.client.newCall(req).execute().body?.string() ?: "{}")
    } catch (e: Exception) { null }
}
