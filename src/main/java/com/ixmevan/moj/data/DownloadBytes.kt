package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Download raw bytes. A relative url is resolved against the API base.
 * Returns null on failure. */
internal suspend fun MojApi.downloadBytes(url: String): ByteArray? = withContext(Dispatchers.IO) {
    try {
        // Any url starting with "http", https included, is used as-is. Others are appended to
        // BASE_URL with no separator added.
        val full = if (url.startsWith("http")) url else "${MojApi.BASE_URL}$url"
        val req = Request.Builder().url(full).build()
        val resp = MojApi.client.newCall(req).execute()
        if (resp.isSuccessful) resp.body?.bytes() else { resp.close(); null }
    } catch (e: Exception) { null }
}
