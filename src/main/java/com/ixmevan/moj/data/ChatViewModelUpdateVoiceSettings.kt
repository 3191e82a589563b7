/*
 * Sends the voice settings, then copies only the speed into the UI state.
 */
package com.ixmevan.moj.data

internal suspend fun ChatViewModel.updateVoiceSettings(gender: String, voiceName: String, speed: Int) {
    MojApi.updateVoiceSettings(gender, voiceName, speed)
    _uiState.value = _uiState.value.copy(voiceSpeed = speed)
}
