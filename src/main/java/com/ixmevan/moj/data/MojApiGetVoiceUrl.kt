/*
 * Asks the backend for speech of the given text and returns the voice_url it reports. It returns
 * null on an exception, a non-2xx status or a blank URL.
 */
package com.ixmevan.moj.data

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

/** Without [speed], the server uses the speed saved with the voice settings. */
suspend fun MojApi.getVoiceUrl(text: String, speed: Int? = null): String? = withContext(Dispatchers.IO) {
    try {
        // Form-encoding keeps spaces and non-ASCII text valid in the query; speed is appended only
        // when given, e.g. speed = 3 adds &speed=3.
        val encoded = URLEncoder.encode(text, "UTF-8")
        val req = Request.Builder()
            .url("${BASE_URL}/api/voice?text=$encoded" + (speed?.let { "&speed=$it" } ?: ""))
            .header("X-Session-ID", sessionId)
            .get()
            .build()
        val resp = client.newCall(req).execute()
        if (resp.isSuccessful) {
            val json = JSONObject(resp.body?.string() ?: "{}")
            json.optString("voice_url").takeIf { it.isNotBlank() }
        } else { resp.close(); null }
    } catch (_: Exception) { null }
}
