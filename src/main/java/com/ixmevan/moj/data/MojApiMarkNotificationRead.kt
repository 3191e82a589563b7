/*
 * Posts a read mark for one notification or for all of them and returns whether the server
 * answered 2xx. Exceptions are printed and give false.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun MojApi.markNotificationRead(id: Int? = null, all: Boolean = false): Boolean = withContext(Dispatchers.IO) {
    try {
        val clientId = sessionId
        val body = JSONObject().put("client_id", clientId).put("all", all)
        // A null, zero or negative id leaves notification_id out, so only the all flag is sent.
        if (id != null && id > 0) body.put("notification_id", id)
        val req = Request.Builder()
            .url("${BASE_URL}/api/notifications/read")
            .header("X-Session-ID", clientId)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { e.printStackTrace(); false }
}
