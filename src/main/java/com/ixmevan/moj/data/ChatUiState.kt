/*
 * Bundles messages, typing and reply flags, quick replies, music and voice playback progress,
 * avatar images, companion, economy and loading flags into one immutable value. Each property has
 * a default, so ChatUiState() is a complete empty state, and changes are made through copy.
 * Equality and hashing are written out by hand instead of generated, so the model3dBytes array is
 * judged by its bytes rather than by which array object holds them. Two states built from separate
 * arrays with the same bytes therefore compare equal and hash alike.
 */
package com.ixmevan.moj.data

/**
 * Because equals and hashCode are declared in the body, the compiler generates only copy, toString
 * and the componentN functions for this data class. Any property added to this constructor must
 * also be added by hand to equals and, where wanted, to hashCode. Otherwise, states that differ
 * only in that property will be treated as the same.
 */
data class ChatUiState(
    val messages: List<Message> = emptyList(),
    val isTyping: Boolean = false,
    val currentStatus: String? = null,
    val quickReplies: List<String> = emptyList(),
    val companion: CompanionState = CompanionState(),
    val model3dBytes: ByteArray? = null,
    val currentEmotion: String = "NEUTRAL",
    val autoVoice: Boolean = false,
    val voiceSpeed: Int = 0,
    val iLogList: List<ILogEntry> = emptyList(),
    val biography: Biography? = null,
    val galleryList: List<GalleryItem> = emptyList(),
    val soulNodes: List<SoulNode> = emptyList(),
    val isDiscoverOpen: Boolean = false,
    val isLoading: Boolean = false,
    val showAwakeningRitual: Boolean = false,
    val economy: EconomyState = EconomyState(),
    val currentMusicUrl: String? = null,
    val isMusicPlaying: Boolean = false,
    val isMusicLoading: Boolean = false,
    val musicProgress: Float = 0f,
    val musicCurrentMs: Int = 0,
    val musicTotalMs: Int = 0,
    val playingMusicKey: String = "",
    val loadingMusicKey: String = "",
    val isOnline: Boolean = true,
    val isVoicePlaying: Boolean = false,
    val playingVoiceMessageId: String? = null,
    val loadingVoiceMessageId: String? = null,
    val replyingToMessage: Message? = null,
    val levelUpCelebration: LevelUpInfo? = null,
    val currentMood: String = "neutral",
    val isStateLoading: Boolean = false,
    val isStateLoaded: Boolean = false,
    val musicTitle: String = "",
    val musicArtist: String = "",
    val isSaving: Boolean = false,
    val avatarBitmap: android.graphics.Bitmap? = null,
    val avatarGifDrawable: pl.droidsonroids.gif.GifDrawable? = null,
    val avatarPrimaryColor: Int? = null,
    val avatarFetchError: String? = null,
    val voiceGender: String = "",
    val voiceName: String? = null,
    val isResponding: Boolean = false,
) {
    // The model bytes are compared by content.
    override fun equals(other: Any?): Boolean {
        // The same instance returns at once and skips the walk over every field, which would also
        // end in true.
        if (this === other) return true
        // Null and every other type return false here. A data class cannot be open, so this check
        // accepts only exact ChatUiState instances.
        if (other !is ChatUiState) return false
        // Every field is compared here, so a state that changes only currentMood is still emitted.
        return messages == other.messages &&
            isTyping == other.isTyping &&
            currentStatus == other.currentStatus &&
            quickReplies == other.quickReplies &&
            companion == other.companion &&
            currentEmotion == other.currentEmotion &&
            autoVoice == other.autoVoice &&
            voiceSpeed == other.voiceSpeed &&
            isDiscoverOpen == other.isDiscoverOpen &&
            isLoading == other.isLoading &&
            showAwakeningRitual == other.showAwakeningRitual &&
            economy == other.economy &&
            currentMusicUrl == other.currentMusicUrl &&
            isMusicPlaying == other.isMusicPlaying &&
            isMusicLoading == other.isMusicLoading &&
            musicProgress == other.musicProgress &&
            musicCurrentMs == other.musicCurrentMs &&
            musicTotalMs == other.musicTotalMs &&
            playingMusicKey == other.playingMusicKey &&
            loadingMusicKey == other.loadingMusicKey &&
            isOnline == other.isOnline &&
            isVoicePlaying == other.isVoicePlaying &&
            playingVoiceMessageId == other.playingVoiceMessageId &&
            loadingVoiceMessageId == other.loadingVoiceMessageId &&
            replyingToMessage == other.replyingToMessage &&
            soulNodes == other.soulNodes &&
            iLogList == other.iLogList &&
            galleryList == other.galleryList &&
            biography == other.biography &&
            levelUpCelebration == other.levelUpCelebration &&
            isStateLoading == other.isStateLoading &&
            isStateLoaded == other.isStateLoaded &&
            musicTitle == other.musicTitle &&
            musicArtist == other.musicArtist &&
            isSaving == other.isSaving &&
            avatarBitmap == other.avatarBitmap &&
            avatarGifDrawable == other.avatarGifDrawable &&
            avatarPrimaryColor == other.avatarPrimaryColor &&
            avatarFetchError == other.avatarFetchError &&
            voiceGender == other.voiceGender &&
            voiceName == other.voiceName &&
            isResponding == other.isResponding &&
            currentMood == other.currentMood &&
            model3dBytes.contentEquals(other.model3dBytes)
    }

    /**
     * Every field hashed here is also compared in equals, so equal states always hash equal.
     * replyingToMessage is left out, so states differing only in it share a hash.
     */
    override fun hashCode(): Int {
        // Each field is folded in with the usual multiply-by-31 step, and Int overflow simply
        // wraps, which does no harm to a hash. For example, a messages hash h followed by isTyping
        // false gives 31*h+1237, since a JVM Boolean hashes to 1231 for true and 1237 for false.
        var result = messages.hashCode()
        result = 31 * result + isTyping.hashCode()
        result = 31 * result + (currentStatus?.hashCode() ?: 0)
        result = 31 * result + quickReplies.hashCode()
        result = 31 * result + companion.hashCode()
        result = 31 * result + currentEmotion.hashCode()
        result = 31 * result + autoVoice.hashCode()
        // Int fields are added directly because an Int's hash is its own value. For example,
        // voiceSpeed 2 adds just 2 after the multiply.
        result = 31 * result + voiceSpeed
        result = 31 * result + isDiscoverOpen.hashCode()
        result = 31 * result + isLoading.hashCode()
        result = 31 * result + showAwakeningRitual.hashCode()
        result = 31 * result + economy.hashCode()
        result = 31 * result + (currentMusicUrl?.hashCode() ?: 0)
        result = 31 * result + isMusicPlaying.hashCode()
        result = 31 * result + isMusicLoading.hashCode()
        result = 31 * result + musicProgress.hashCode()
        // musicCurrentMs and musicTotalMs are added as raw values in the same way, so a track at
        // 1500 of 3000 ms adds 1500 and then 3000 in two successive steps.
        result = 31 * result + musicCurrentMs
        result = 31 * result + musicTotalMs
        result = 31 * result + playingMusicKey.hashCode()
        result = 31 * result + loadingMusicKey.hashCode()
        result = 31 * result + isOnline.hashCode()
        result = 31 * result + isVoicePlaying.hashCode()
        result = 31 * result + (playingVoiceMessageId?.hashCode() ?: 0)
        result = 31 * result + (loadingVoiceMessageId?.hashCode() ?: 0)
        result = 31 * result + soulNodes.hashCode()
        result = 31 * result + iLogList.hashCode()
        result = 31 * result + galleryList.hashCode()
        result = 31 * result + (biography?.hashCode() ?: 0)
        result = 31 * result + (levelUpCelebration?.hashCode() ?: 0)
        result = 31 * result + isStateLoading.hashCode()
        result = 31 * result + isStateLoaded.hashCode()
        result = 31 * result + musicTitle.hashCode()
        result = 31 * result + musicArtist.hashCode()
        result = 31 * result + isSaving.hashCode()
        result = 31 * result + (avatarBitmap?.hashCode() ?: 0)
        result = 31 * result + (avatarGifDrawable?.hashCode() ?: 0)
        // A null color and a color of 0 both contribute 0 here. They still differ under equals and
        // only share this part of the hash.
        result = 31 * result + (avatarPrimaryColor ?: 0)
        result = 31 * result + (avatarFetchError?.hashCode() ?: 0)
        result = 31 * result + voiceGender.hashCode()
        result = 31 * result + (voiceName?.hashCode() ?: 0)
        result = 31 * result + isResponding.hashCode()
        result = 31 * result + currentMood.hashCode()
        // contentHashCode pairs with contentEquals in equals, so distinct arrays holding the same
        // bytes give the same hash. A null array contributes 0, while an empty array hashes to 1,
        // and equals keeps those two apart as well.
        result = 31 * result + (model3dBytes?.contentHashCode() ?: 0)
        return result
    }
}
