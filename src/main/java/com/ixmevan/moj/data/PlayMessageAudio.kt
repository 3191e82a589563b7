/*
 * Fetches a voice URL at the current speed and plays it, swallowing any errors.
 */
package com.ixmevan.moj.data

suspend fun ChatViewModel.playMessageAudio(text: String, messageId: String) {
    try {
        val url = MojApi.getVoiceUrl(text, _uiState.value.voiceSpeed)
        if (url != null) playAudio(url, messageId)
    } catch (_: Exception) {}
    finally {
        // Clears the loading id only if no other message has taken it since.
        if (_uiState.value.loadingVoiceMessageId == messageId)
            _uiState.value = _uiState.value.copy(loadingVoiceMessageId = null)
    }
}
