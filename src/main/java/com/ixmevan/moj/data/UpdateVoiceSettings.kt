/*
 * Sends the voice gender, optional voice name and speed for the current session, and reports
 * whether the server accepted them.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun MojApi.updateVoiceSettings(gender: String, voiceName: String?, speed: Int): Boolean = withContext(Dispatchers.IO) {
    try {
        // Speed is clamped to -50..50 before sending, so 80 is sent as 50 and -70 as -50.
        val body = org.json.JSONObject()
            .put("gender", gender)
            .put("speed", speed.coerceIn(-50, 50))
        if (voiceName != null && voiceName.isNotBlank()) {
            body.put("voice_name", voiceName)
        }
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/update-voice")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // Success means any 2xx status and the body is ignored; use closes the response, and any
        // exception returns false.
        MojApi.client.newCall(req).execute().use { response ->
            response.isSuccessful
        }
    } catch (_: Exception) {
        false
    }
}
