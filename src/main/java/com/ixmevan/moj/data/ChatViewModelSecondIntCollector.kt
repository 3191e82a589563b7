package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelSecondIntCollector(private val model: ChatViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Stores queueSize as emitted, and currentIndex is not adjusted here.
        model._uiState.value = model._uiState.value.copy(queueSize = value)
    }
}
