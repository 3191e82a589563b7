package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelMusicProgressCollector(private val model: ChatViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Stores musicProgress as emitted, unclamped, and other fields are copied.
        model._uiState.value = model._uiState.value.copy(musicProgress = value)
    }
}
