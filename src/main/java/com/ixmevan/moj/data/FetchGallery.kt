/*
 * Loads the session's gallery as GalleryItem objects by sending a GET with the session header and
 * mapping the JSON array item by item. A failure status or any exception gives an empty list.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

suspend fun MojApi.getGallery(): List<GalleryItem> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/gallery")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val res = MojApi.client.newCall(request).execute()
        if (!res.isSuccessful) { res.close(); return@withContext emptyList() }
        val arr = JSONArray(res.body?.string() ?: "[]")
        (0 until arr.length()).map { i ->
            val obj = arr.getJSONObject(i)
            // A missing media_url stays empty, so the prefix rule below turns it into the bare
            // BASE_URL.
            var url = obj.optString("media_url", "")
            // Relative media paths are served from the API host
            if (!url.startsWith("http")) url = "${MojApi.BASE_URL}$url"
            GalleryItem(
                id = obj.optInt("id", 0),
                type = obj.optString("media_type", "image"),
                url = url,
                caption = obj.optString("title", obj.optString("prompt", "")),
                time = obj.optString("created_at", "")
            )
        }
    } catch (_: Exception) { emptyList() }
}
