/*
 * Posts Base64-encoded audio and its MIME type to the transcription endpoint on the IO dispatcher,
 * and returns the recognised text.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * تبدیل صدای ضبط‌شده (Base64) به متن فارسی.
 * در خطا، پاسخ ناموفق یا متن خالی، null برمی‌گرداند.
 */
suspend fun MojApi.transcribeAudio(audioB64: String, mime: String): String? = withContext(Dispatchers.IO) {
    try {
        val body = org.json.JSONObject()
            .put("audio_b64", audioB64)
            .put("mime", mime)
            .put("lang", "fa")
            .toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/voice/transcribe")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // The HTTP status is never checked; only the body's ok flag decides the result, and a
        // missing body, a non-JSON reply or a network error all end in the catch.
        val resp = MojApi.client.newCall(req).execute()
        val j = org.json.JSONObject(resp.body!!.string())
        if (!j.optBoolean("ok", false)) null
        else j.optString("text", "").ifBlank { null }
    } catch (_: Exception) { null }
}
