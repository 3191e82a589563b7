/*
 * Loads the chat history for the session and turns each JSON entry into a Message. The role marks
 * user or assistant, and any media and reply-to metadata is carried along. Entries with neither
 * text nor media are dropped through mapNotNull. A failed status or any exception returns an empty
 * list.
 */
package com.ixmevan.moj.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

// ==================== MESSAGES ====================
suspend fun MojApi.getMessages(): List<Message> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("${MojApi.BASE_URL}/api/session/messages")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val response = MojApi.client.newCall(request).execute()
        if (!response.isSuccessful) { response.close(); return@withContext emptyList() }
        val arr = JSONArray(response.body?.string() ?: "[]")
        (0 until arr.length()).mapNotNull { i ->
            val obj = arr.getJSONObject(i)
            val role = obj.optString("role", "assistant")
            val content = obj.optString("content", "")
            val mediaUrl = obj.optString("media_url", "")
            val mediaType = obj.optString("media_type", "")
            // An entry without an id gets a random UUID, so its id differs on every fetch.
            val id = obj.optString("id", "").ifBlank { UUID.randomUUID().toString() }
            val createdAt = obj.optString("created_at", "")
            // Blank values and the literal text "null" both become Kotlin null for the reply
            // fields.
            val replyToId = obj.optString("reply_to_id").takeIf { it.isNotBlank() && it != "null" }
            val replyToText = obj.optString("reply_to_text").takeIf { it.isNotBlank() && it != "null" }
            val replyToSender = obj.optString("reply_to_sender").takeIf { it.isNotBlank() && it != "null" }
            // Skip entries with neither text nor media
            if (content.isBlank() && mediaUrl.isBlank()) return@mapNotNull null
            Message(
                id = id,
                text = content,
                isUser = role == "user",
                time = MojApi.formatMessageTime(createdAt),
                rawTime = createdAt,
                imageUri = mediaUrl.ifBlank { null },
                mediaType = mediaType,
                replyToId = replyToId,
                replyToText = replyToText,
                replyToSender = replyToSender
            )
        }
    } catch (e: Exception) { emptyList() }
}
