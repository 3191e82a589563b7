/*
 * Sends one chat message and turns the server's event stream into a cold Flow of StreamEvent
 * values. Collecting the flow builds the JSON body and opens an event source on MojApi.sseFactory.
 * The listener parses each event's JSON and maps its "type" field to one StreamEvent subtype. Two
 * local flags record whether a final result or any text arrived, so a later connection failure
 * reports an error only when nothing useful was seen.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import org.json.JSONObject

/**
 * چت با استریم SSE — رویدادهای پاسخ سرور را به‌صورت Flow بیرون می‌فرستد.
 */
fun MojApi.streamChat(
    message: String,
    imageBase64: String? = null,
    replyToId: String? = null,
    replyToText: String? = null,
    replyToSender: String? = null
): Flow<StreamEvent> = callbackFlow {
    // Optional fields are left out rather than sent empty: the image is skipped when null or
    // empty, and the three reply fields are also skipped when whitespace-only.
    val body = JSONObject().apply {
        put("message", message)
        if (!imageBase64.isNullOrEmpty()) put("image_data", imageBase64)
        if (!replyToId.isNullOrBlank()) put("reply_to_id", replyToId)
        if (!replyToText.isNullOrBlank()) put("reply_to_text", replyToText)
        if (!replyToSender.isNullOrBlank()) put("reply_to_sender", replyToSender)
    }.toString()

    // The session header uses MojApi.sessionId as it is when collection starts.
    val request = Request.Builder()
        .url("${MojApi.BASE_URL}/api/chat/stream")
        .header("X-Session-ID", MojApi.sessionId)
        .header("Accept", "text/event-stream")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()

    // Both flags are read only in onFailure: "awakened" and "done" set receivedDone, and only a
    // non-empty text delta sets receivedAnyChunk.
    var receivedDone = false
    var receivedAnyChunk = false
    val source = MojApi.sseFactory.newEventSource(request, object : EventSourceListener() {
        override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
            // Blank data and a literal [DONE] marker are not JSON, so they are dropped before
            // parsing.
            if (data.isBlank() || data == "[DONE]") return
            try {
                val j = JSONObject(data)
                // Unknown or missing types match no branch and are ignored; trySend does not
                // suspend, and its result is discarded.
                when (j.optString("type")) {
                    "status" -> {
                        // رویداد وضعیت
                        val s = if (j.has("content")) j.optString("content") else j.optString("text")
                        // The content key wins whenever it exists, even if empty, so
                        // {"content":"","text":"x"} sends an empty status.
                        trySend(StreamEvent.Status(s))
                    }
                    "awakened" -> {
                        // An awakened event counts as a final reply, so a later failure adds no
                        // error status.
                        receivedDone = true
                        val name = j.optString("name")
                        val tagline = j.optString("tagline")
                        val avatarUrl = j.optString("avatar_url")
                        val voiceUrl = j.optString("voice_url")
                        val speech = j.optString("speech")
                        val follow = MojApi.parseOptions(j.optJSONArray("follow_ups"))
                        trySend(StreamEvent.Awakened(name, tagline, avatarUrl, voiceUrl, speech, follow))
                    }
                    "delta", "chunk", "token" -> {
                        // هر دسته در کلید متفاوت ممکن است بیاید
                        val s = when {
                            // As with status, content is preferred whenever the key exists; an
                            // empty result is skipped and does not count as received text.
                            j.has("content") -> j.optString("content")
                            else -> j.optString("text")
                        }
                        if (s.isNotEmpty()) {
                            receivedAnyChunk = true
                            trySend(StreamEvent.Delta(s))
                        }
                    }
                    "done" -> {
                        receivedDone = true
                        val opts = MojApi.parseOptions(j.optJSONArray("options"))
                        // is_onboarded is true when absent, and otherwise only when it reads as
                        // the integer 1, so 0 or 2 gives false.
                        val isOnboarded = if (j.has("is_onboarded")) j.optInt("is_onboarded", 1) == 1 else true
                        // A missing key, JSON null or blank string all become null, so callers
                        // only see a real new name.
                        val newName = if (j.has("new_name") && !j.isNull("new_name")) {
                            val n = j.optString("new_name")
                            if (n.isBlank()) null else n
                        } else null
                        // -1 marks level, bond score and token balance as absent or non-numeric.
                        val levelNum = if (j.has("level")) j.optInt("level", -1) else -1
                        val bondScore = if (j.has("bond_score")) j.optInt("bond_score", -1) else -1
                        // ترفیع سطح و یادآور زمان‌دار، هر دو اختیاری
                        val levelUpObj = j.optJSONObject("level_up")
                        // level_up and alarm are built only when their keys hold JSON objects, and
                        // missing inner fields take the defaults shown; for example {"hour":21}
                        // gives 21:00 with the default label.
                        val levelUp = if (levelUpObj != null) LevelUpInfo(
                            oldLevel = levelUpObj.optInt("old_level", 1),
                            newLevel = levelUpObj.optInt("new_level", 2),
                            reward = levelUpObj.optInt("reward", 0)
                        ) else null
                        val alarmObj = j.optJSONObject("alarm")
                        val pendingAlarm = if (alarmObj != null) PendingAlarmInfo(
                            hour = alarmObj.optInt("hour", 7),
                            minute = alarmObj.optInt("minute", 0),
                            label = alarmObj.optString("label", "یادآور موج")
                        ) else null
                        trySend(StreamEvent.Done(
                            options = opts,
                            cleanText = j.optString("clean_text"),
                            mediaUrl = j.optString("media_url"),
                            voiceUrl = j.optString("voice_url"),
                            avatarUrl = j.optString("avatar_url"),
                            mediaType = j.optString("media_type"),
                            isOnboarded = isOnboarded,
                            tokenBalance = if (j.has("token_balance")) j.optInt("token_balance", -1) else -1,
                            themeChangedTo = j.optString("theme_changed_to"),
                            newName = newName,
                            level = levelNum,
                            bondScore = bondScore,
                            levelUp = levelUp,
                            alarm = pendingAlarm
                        ))
                    }
                    "voice" -> {
                        val url = j.optString("url")
                        trySend(StreamEvent.Voice(url))
                    }
                    "mood" -> {
                        val mood = j.optString("mood", "neutral")
                        val url = j.optString("avatar_url", "")
                        trySend(StreamEvent.Mood(mood, url))
                    }
                    "emotion" -> {
                        val emotion = j.optString("emotion")
                        trySend(StreamEvent.Emotion(emotion))
                    }
                }
            } catch (_: Exception) { /* خطوط ناقص */ }
        }

        override fun onClosed(eventSource: EventSource) { close() }
        // A failure always completes the flow without an exception, and one error status is sent
        // first only if neither a final event nor any text arrived.
        override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
            // فقط وقتی پیغام هشدار نشان بده که هیچ پاسخی دریافت نکردیم.
            if (!receivedDone && !receivedAnyChunk) {
                trySend(StreamEvent.Status("خطای ارتباط با سرور"))
            }
            close()
        }
    })
    // Keeps the producer open until close() is called, and cancels the HTTP event source if the
    // collector stops early.
    awaitClose { source.cancel() }
}
