/*
 * Defines the closed set of event kinds a chat stream can produce; because the base class is
 * sealed, a when over these subclasses can be exhaustive without an else branch.
 */
package com.ixmevan.moj.data

/** Typed events emitted by the chat stream */
sealed class StreamEvent {
    data class Awakened(
        val name: String,
        val tagline: String,
        val avatarUrl: String,
        val voiceUrl: String,
        val speech: String,
        val followUps: List<String>
    ) : StreamEvent()

    data class Status(val text: String) : StreamEvent()
    data class Delta(val text: String) : StreamEvent()
    data class Voice(val url: String) : StreamEvent()
    data class Emotion(val emotion: String) : StreamEvent()

    data class Mood(val mood: String, val avatarUrl: String) : StreamEvent()

    /**
     * Only options and isOnboarded are required: omitted fields default to -1 for tokenBalance,
     * level and bondScore, empty strings for text and URLs, and null for newName, levelUp and
     * alarm.
     */
    data class Done(
        val options: List<String>,
        val isOnboarded: Boolean,
        val cleanText: String = "",
        val mediaUrl: String = "",
        val mediaType: String = "",
        val avatarUrl: String = "",
        val voiceUrl: String = "",
        val tokenBalance: Int = -1,
        val themeChangedTo: String = "",
        val newName: String? = null,
        val level: Int = -1,
        val bondScore: Int = -1,
        val levelUp: LevelUpInfo? = null,
        val alarm: PendingAlarmInfo? = null
    ) : StreamEvent()
}
