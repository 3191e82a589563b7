package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelMusicCurrentMsCollector(private val model: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Stores musicCurrentMs as emitted, and musicTotalMs and other fields stay.
        model._uiState.value = model._uiState.value.copy(musicCurrentMs = value)
    }
}
