/*
 * Sends an empty JSON POST to the alarm acknowledgement endpoint with the session id on the IO
 * dispatcher, ignoring the reply and any exception.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Acknowledge the active alarm on the server. Best-effort. */
internal suspend fun MojApi.clearAlarm() {
    withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${MojApi.BASE_URL}/api/alarm/ack")
                .header("X-Session-ID", MojApi.sessionId)
                .post("{}".toRequestBody("application/json".toMediaType()))
                .build()
            // The response is closed at once because only the send matters; its status is never
            // inspected.
            MojApi.client.newCall(req).execute().close()
        } catch (e: Exception) { /* best-effort */ }
    }
}
