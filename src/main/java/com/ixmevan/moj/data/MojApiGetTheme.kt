/*
 * Downloads the theme payload and pushes any non-empty palette list into ThemePresets. It caches
 * the theme object in preferences under theme_cache. A thrown exception falls back to
 * cachedTheme(), but a non-2xx status or a missing theme object returns null.
 */
package com.ixmevan.moj.data

import com.ixmevan.moj.ui.ThemePresets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

suspend fun MojApi.getTheme(): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${BASE_URL}/api/theme")
            .header("X-Session-ID", sessionId)
            .get()
            .build()
        val resp = client.newCall(req).execute()
        if (resp.isSuccessful) {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // Update ThemePresets from backend palettes
            val palettes = json.optJSONArray("palettes")
            if (palettes != null && palettes.length() > 0) {
                // Only the palette update runs on the main dispatcher; the block then resumes on
                // IO to read and cache the theme.
                withContext(Dispatchers.Main) {
                    ThemePresets.updateFromBackend(palettes)
                }
            }
            val theme = json.optJSONObject("theme") ?: return@withContext null
            prefs?.edit()?.putString("theme_cache", theme.toString())?.apply()
            theme
        } else { resp.close(); null }
    } catch (_: Exception) { cachedTheme() }
}
