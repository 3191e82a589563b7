package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Claim the daily bonus. Returns the new balance when the server reports
 * the bonus as `granted`, or `null` otherwise. Best-effort: a network
 * failure never throws. */
internal suspend fun MojApi.claimDailyBonus(): Int? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/economy/daily-bonus")
            .header("X-Session-ID", MojApi.sessionId)
            .post("{}".toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        // A non-2xx status returns null without reading the body.
        if (!resp.isSuccessful) { resp.close(); null } else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // A granted reply with no `balance` field yields 0, not null, because optInt defaults
            // to 0.
            if (json.optBoolean("granted", false)) json.optInt("balance") else null
        }
    } catch (e: Exception) { null }
}
