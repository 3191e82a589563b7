/*
 * Loads the nodes of the session's constellation and turns each one into a SoulNode, dropping
 * nodes of type "core". A non-2xx status, a missing "nodes" array or a thrown exception all give
 * an empty list, so callers never see null.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun MojApi.getConstellation(): List<SoulNode> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/constellation")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); emptyList() }
        else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            val arr = json.optJSONArray("nodes") ?: return@withContext emptyList()
            val result = mutableListOf<SoulNode>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // A node without "type" is treated as "memory" and kept; only an explicit "core"
                // is skipped.
                val type = obj.optString("type", "memory")
                if (type == "core") continue
                // fullText falls back to the label and size falls back to 8. For example,
                // {"label":"rain"} gives fullText "rain" and size 8.
                result.add(
                    SoulNode(
                        id = obj.optString("id", ""),
                        label = obj.optString("label", ""),
                        fullText = obj.optString("full_text", obj.optString("label", "")),
                        type = type,
                        size = obj.optInt("size", 8)
                    )
                )
            }
            result
        }
    } catch (e: Exception) { emptyList() }
}
