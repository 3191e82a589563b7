/*
 * Fetches the session's economy state on the IO dispatcher and parses it with MojApi.parseEconomy;
 * a non-2xx status or any exception, including a malformed body, yields null.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MojApi.getEconomy(): EconomyState? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/economy")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val res = MojApi.client.newCall(req).execute()
        // Closes the unread response so its connection is released.
        if (!res.isSuccessful) { res.close(); return@withContext null }
        val json = JSONObject(res.body?.string() ?: "{}")
        MojApi.parseEconomy(json)
    } catch (_: Exception) {
        null
    }
}
