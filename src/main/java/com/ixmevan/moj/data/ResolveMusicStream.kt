/*
 * Asks the server to turn a search query plus title and artist into a playable stream URL. An HTTP
 * error, ok = false, a blank stream_url or any exception all yield null, so callers need only a
 * null check.
 */
package com.ixmevan.moj.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MojApi.resolveMusicStream(query: String, title: String, artist: String): String? = withContext(Dispatchers.IO) {
    try {
        // Each value is encoded separately because the query string is assembled by hand; an
        // unencoded "a&b" would otherwise split into two parameters.
        val encQuery = URLEncoder.encode(query, "UTF-8")
        val encTitle = URLEncoder.encode(title, "UTF-8")
        val encArtist = URLEncoder.encode(artist, "UTF-8")
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/music/resolve?q=$encQuery&title=$encTitle&artist=$encArtist")
            .header("X-Session-ID", MojApi.sessionId)
            .get()
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); return@withContext null }
        val json = JSONObject(resp.body?.string() ?: "{}")
        
        if (json.optBoolean("ok")) {
            val streamPath = json.optString("stream_url")
            if (streamPath.isNotBlank()) {
                // Relative paths are served from the API host
                if (streamPath.startsWith("http")) streamPath else "${MojApi.BASE_URL}$streamPath"
            } else {
                null
            }
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}
