/*
 * Fetches the session's interaction log and maps each JSON object to an ILogEntry. Its timestamp
 * is formatted through MojApi.formatMessageTime. A failure status or any exception yields an empty
 * list.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

// ==================== ILOG ====================
suspend fun MojApi.getILog(): List<ILogEntry> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/ilog")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val response = MojApi.client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return@withContext emptyList() }
        val arr = JSONArray(response.body?.string() ?: "[]")
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // created_at wins, and a blank or missing value falls back to time, then to empty.
            val ts = obj.optString("created_at").ifBlank {
                obj.optString("time", "")
            }
            ILogEntry(
                time = MojApi.formatMessageTime(ts),
                content = obj.optString("content").ifBlank { obj.optString("title", "") },
                mood = obj.optString("mood", "متفکر")
            )
        }
    } catch (e: Exception) { emptyList() }
}
