package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Ask the server to ensure the mood set exists. Best-effort: returns
 * whether the request succeeded, false on network failure. */
internal suspend fun MojApi.ensureMoods(): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = "{}".toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("${MojApi.BASE_URL}/api/session/ensure-moods")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body).build()
        // Success means a 2xx status only. The body is not read, and an exception returns false
        // instead of throwing.
        MojApi.client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { false }
}
