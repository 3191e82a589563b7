package com.ixmevan.moj.data

data class CompanionState(
    val isOnboarded: Boolean = false,
    val name: String = "همدم",
    val tagline: String = "دروازه‌بانِ دریا",
    val level: Int = 1,
    val bondScore: Int = 0,
    val mood: String = "آرام",
    val avatarUrl: String? = null, // The base avatar
    val currentMood: String = "neutral",
    val avatarMoods: Map<String, String> = emptyMap(),
    val soulKey: String = "",
    val initialOptions: List<String> = emptyList(),
    val skills: List<String> = emptyList(),
    val memoriesCount: Int = 0,
    val pendingAlarmJson: String = "" // The pending_alarm JSON, empty when none
) {
    /** Full URL for the current mood avatar, or fall back to base */
    val fullAvatarUrl: String?
        get() {
            // The avatar for the current mood wins, then the base avatar; with neither, the result
            // is null.
            val path = avatarMoods[currentMood] ?: avatarUrl ?: return null
            // Paths starting with "http" (which includes https) are used as-is; any other path
            // gets MojApi.BASE_URL prefixed.
            return if (path.startsWith("http")) path else "${MojApi.BASE_URL}$path"
        }
}
