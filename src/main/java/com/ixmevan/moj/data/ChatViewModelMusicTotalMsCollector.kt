package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelMusicTotalMsCollector(private val model: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Stores musicTotalMs as emitted, and musicCurrentMs is not adjusted here.
        model._uiState.value = model._uiState.value.copy(musicTotalMs = value)
    }
}
