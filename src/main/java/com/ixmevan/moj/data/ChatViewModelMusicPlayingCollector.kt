package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelMusicPlayingCollector(private val model: ChatViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only isMusicPlaying changes, and copy keeps every other state field.
        model._uiState.value = model._uiState.value.copy(isMusicPlaying = value)
    }
}
