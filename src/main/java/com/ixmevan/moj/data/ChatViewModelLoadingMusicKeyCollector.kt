package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelLoadingMusicKeyCollector(private val model: ChatViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Replaces loadingMusicKey only, and copy leaves the rest untouched.
        model._uiState.value = model._uiState.value.copy(loadingMusicKey = value)
    }
}
