/*
 * Asks the server to build a 3D avatar from an image URL, then fetches the resulting model file as
 * raw bytes. The shared MojApi.sessionId goes in both the JSON body and the X-Session-ID header. A
 * non-2xx reply, a reply without any model location, or any thrown exception all give null.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MojApi.generate3dAvatar(imageUrl: String): ByteArray? = withContext(Dispatchers.IO) { try {
    val body = JSONObject().apply {
        put("image_url", imageUrl)
        put("session_id", MojApi.sessionId)
    }.toString().toRequestBody("application/json".toMediaType())
    val req = Request.Builder()
        .url("${MojApi.BASE_URL}/api/avatar/generate_3d")
        .header("X-Session-ID", MojApi.sessionId)
        .post(body)
        .build()
    val resp = MojApi.client.newCall(req).execute()
    if (!resp.isSuccessful) {
        resp.close()
        null
    } else {
        val json = JSONObject(resp.body?.string() ?: "{}")
        // The model location comes back under "url", or under "model_url" when "url" is empty.
        val url = json.optString("url").ifEmpty { json.optString("model_url") }
        // The model is fetched by a second call through MojApi.downloadBytes, and whatever it
        // returns is passed back unchanged.
        if (url.isEmpty()) null else MojApi.downloadBytes(url)
    }
} catch (e: Exception) { null }
}
