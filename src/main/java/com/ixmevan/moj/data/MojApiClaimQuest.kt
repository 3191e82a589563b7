package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Claim a quest reward. Returns the new credit balance on success, or
 * null on any failure. Best-effort: a network failure never throws. */
internal suspend fun MojApi.claimQuest(questKey: String): Int? = withContext(Dispatchers.IO) {
    try {
        // JSONObject escapes the value, so quotes in questKey cannot break the request body.
        val body = JSONObject().put("quest_key", questKey).toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/economy/claim-quest")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); null } else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // Only an explicit `ok: true` counts, and a missing balance then reads as 0.
            if (json.optBoolean("ok", false)) json.optInt("balance") else null
        }
    } catch (e: Exception) { null }
}
