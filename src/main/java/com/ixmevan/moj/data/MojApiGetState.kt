/*
 * Fetches the session's companion state on the IO dispatcher and maps the JSON reply into a
 * CompanionState. HTTP errors and network or parse exceptions all come back as Result.failure
 * rather than being thrown. Missing fields fall back to fixed defaults, and a non-empty avatar URL
 * is also saved to preferences before the state is built.
 */
package com.ixmevan.moj.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

suspend fun MojApi.getState(): Result<CompanionState> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${BASE_URL}/api/session/state")
            .header("X-Session-ID", sessionId)
            .build()
        val resp = client.newCall(req).execute()
        // A non-2xx status closes the response and fails with its code in the message, e.g. a 404
        // yields IOException("HTTP 404").
        if (!resp.isSuccessful) { resp.close(); return@withContext Result.failure(IOException("HTTP ${resp.code}")) }
        // A missing body parses as an empty object, so every field below takes its default.
        val json = JSONObject(resp.body?.string() ?: "{}")

        // Parse pending alarm
        val alarm = json.optString("pending_alarm", "")

        // Onboarding arrives as an integer, so only exactly 1 counts as true; this flag also
        // chooses the default tagline.
        val isOnboarded = json.optInt("is_onboarded", 0) == 1
        val opts = mutableListOf<String>()
        val arr = json.optJSONArray("initial_options")
        if (arr != null) for (i in 0 until arr.length()) opts.add(arr.getString(i))

        val savedAvatarUrl = json.optString("avatar_url").takeIf { it.isNotEmpty() }
        if (!savedAvatarUrl.isNullOrBlank()) {
            prefs?.edit()?.putString("companion_avatar_url", savedAvatarUrl)?.apply()
        }
        val moodAvatarUrls = mutableMapOf<String, String>()
        val moodAvatarUrlsObj = json.optJSONObject("avatar_moods")
        if (moodAvatarUrlsObj != null) {
            val keys = moodAvatarUrlsObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = moodAvatarUrlsObj.optString(key, "")
                // Blank URLs are dropped, so the map only holds entries with a usable URL for
                // their mood key.
                if (value.isNotBlank()) moodAvatarUrls[key] = value
            }
        }
        // A top-level memories_count wins when present; otherwise it is read from soul_data, and
        // becomes 0 if neither has it. soulKey defaults to the session ID.
        Result.success(
            CompanionState(
                isOnboarded = isOnboarded,
                name = json.optString("companion_name").takeIf { it.isNotEmpty() }
                    ?: json.optString("name", "همدم"),
                tagline = json.optString("tagline",
                    if (isOnboarded) "همدم زیستمند" else "دروازه‌بانِ دریا"),
                level = json.optInt("level", 1),
                bondScore = json.optInt("bond_score", 10),
                mood = json.optString("mood", "آرام"),
                avatarUrl = savedAvatarUrl,
                currentMood = json.optString("current_mood", "neutral"),
                avatarMoods = moodAvatarUrls,
                soulKey = json.optString("soul_key", sessionId),
                initialOptions = opts,
                skills = json.optJSONObject("soul_data")?.optJSONArray("skills")
                    ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }
                    ?: emptyList(),
                memoriesCount = if (json.has("memories_count")) json.optInt("memories_count", 0)
                                else json.optJSONObject("soul_data")?.optInt("memories_count", 0) ?: 0,
                pendingAlarmJson = alarm,
            )
        )
    } catch (e: Exception) {
        Result.failure(e)
    }
}
