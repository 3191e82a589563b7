/*
 * Fetches notifications for the session and returns them as a Pair with an unread count. The
 * session id is sent both as the client_id query parameter and as the X-Session-ID header, with
 * target=all. A failed status or any exception returns an empty list and zero, and the exception
 * is printed.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// ==================== NOTIFICATIONS ====================
suspend fun MojApi.getNotifications(): Pair<List<ServerNotification>, Int> = withContext(Dispatchers.IO) {
    try {
        val clientId = MojApi.sessionId
        val request = Request.Builder()
            .url("${MojApi.BASE_URL}/api/notifications?client_id=${clientId}&target=all")
            .header("X-Session-ID", clientId)
            .get()
            .build()
        val response = MojApi.client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return@withContext Pair(emptyList(), 0) }
        val json = JSONObject(response.body?.string() ?: "{}")
        // A missing notifications array is treated as empty.
        val arr = json.optJSONArray("notifications") ?: JSONArray()
        val list = (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            ServerNotification(
                id = obj.optInt("id", 0),
                title = obj.optString("title", ""),
                message = obj.optString("message", ""),
                url = obj.optString("url", ""),
                type = obj.optString("type", "info"),
                createdAt = obj.optString("created_at", ""),
                isRead = obj.optInt("is_read", 0) == 1
            )
        }
        // Server count wins; otherwise count unread items locally
        val unread = json.optInt("unread_count", list.count { !it.isRead })
        Pair(list, unread)
    } catch (e: Exception) { e.printStackTrace(); Pair(emptyList(), 0) }
}
