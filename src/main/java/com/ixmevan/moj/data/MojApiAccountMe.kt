/*
 * Checks whether the current session is linked to an account. It returns the server's linked flag,
 * or null when the status is unsuccessful or the call throws, so callers can tell "unknown" apart
 * from false.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MojApi.accountMe(): Boolean? = withContext(Dispatchers.IO) { try {
    val req = Request.Builder().url("${MojApi.BASE_URL}/api/account/me")
        .header("X-Session-ID", MojApi.sessionId).build()
    val resp = MojApi.client.newCall(req).execute()
    if (!resp.isSuccessful) { resp.close(); null }
    else JSONObject(resp.body?.string() ?: "{}").optBoolean("linked", false)
} catch (e: Exception) { null }
}
