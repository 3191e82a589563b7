/*
 * Posts the item id as JSON to the gallery delete endpoint with the shared session id on the IO
 * dispatcher, and reports only whether the HTTP status was 2xx; any exception yields false.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Remove one gallery item. Returns whether the request succeeded. */
internal suspend fun MojApi.deleteGalleryItem(itemId: Int): Boolean = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject().apply { put("item_id", itemId) }
            .toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/gallery/delete")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body).build()
        // `use` closes the response once the status is read.
        MojApi.client.newCall(req).execute().use { it.isSuccessful }
    } catch (e: Exception) { false }
}
