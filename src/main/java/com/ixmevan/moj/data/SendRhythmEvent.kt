/*
 * Posts a named event to the session's rhythm-event endpoint and returns the parsed JSON reply. It
 * returns null for an HTTP error, an empty body or any exception, and callers cannot tell these
 * apart.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MojApi.sendRhythmEvent(event: String): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject()
        json.put("event", event)
        
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/rhythm-event")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body)
            .build()
            
        val resp = MojApi.client.newCall(req).execute()
        // A non-2xx response is closed to free the connection; a blank 2xx body gives null rather
        // than a parse exception.
        if (resp.isSuccessful) {
            val str = resp.body?.string() ?: ""
            if (str.isNotBlank()) JSONObject(str) else null
        } else { resp.close(); null }
    } catch(e: Exception) { null }
}
