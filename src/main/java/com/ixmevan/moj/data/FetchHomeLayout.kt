/*
 * Returns the home layout JSON for the session unparsed and leaves interpretation to callers. A
 * failure status or exception gives null, and an absent body gives an empty object.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// ==================== HOME LAYOUT ====================
suspend fun MojApi.getHomeLayout(): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("${MojApi.BASE_URL}/api/home/layout")
            .header("X-Session-ID", MojApi.sessionId)
            .get()
            .build()
        val response = MojApi.client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return@withContext null }
        JSONObject(response.body?.string() ?: "{}")
    } catch (e: Exception) { null }
}
