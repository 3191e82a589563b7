/*
 * Reads the session's drop state from the economy endpoint and hands the parsed JSON to
 * MojApi.parseDrop. An empty body is parsed as {}. An unsuccessful response or any exception gives
 * null.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MojApi.getDropState(): DropState? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/economy/drop")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); null }
        else MojApi.parseDrop(JSONObject(resp.body?.string() ?: "{}"))
    } catch (e: Exception) { null }
}
