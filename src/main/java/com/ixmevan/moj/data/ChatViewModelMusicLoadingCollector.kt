package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelMusicLoadingCollector(private val model: ChatViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only isMusicLoading changes, and copy carries every other field over.
        model._uiState.value = model._uiState.value.copy(isMusicLoading = value)
    }
}
