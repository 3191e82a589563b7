/*
 * Fetches the session's biography, made of a name, a stats block and an ordered list of chapters,
 * all read leniently from one JSON reply. A non-2xx response is closed and gives null, as does any
 * exception. Otherwise missing parts fall back to defaults instead of failing, so an empty body
 * gives a Biography with an empty name and no chapters.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MojApi.getBiography(): Biography? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/biography")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) { resp.close(); null }
        else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // An absent or non-object "stats" becomes an empty object, so every counter below
            // falls back to its default.
            val statsObj = json.optJSONObject("stats") ?: JSONObject()
            val chaptersArr = json.optJSONArray("chapters") ?: JSONArray()
            val chaptersList = mutableListOf<BioChapter>()
            for (i in 0 until chaptersArr.length()) {
                val obj = chaptersArr.getJSONObject(i)
                // Chapters are appended in array order, and any missing text field becomes "".
                chaptersList.add(BioChapter(
                    kind = obj.optString("kind", ""),
                    title = obj.optString("title", ""),
                    body = obj.optString("body", ""),
                    date = obj.optString("date", ""),
                    mediaUrl = obj.optString("media_url", "")
                ))
            }
            
            // Level defaults to 1 while every other counter defaults to 0, so a stats object of {}
            // yields days=0, messages=0 and level=1.
            val stats = BioStats(
                days = statsObj.optInt("days", 0),
                messages = statsObj.optInt("messages", 0),
                memories = statsObj.optInt("memories", 0),
                creations = statsObj.optInt("creations", 0),
                bond = statsObj.optInt("bond", 0),
                level = statsObj.optInt("level", 1)
            )
            
            Biography(
                name = json.optString("name", ""),
                stats = stats,
                chapters = chaptersList
            )
        }
    } catch (e: Exception) { null }
}
