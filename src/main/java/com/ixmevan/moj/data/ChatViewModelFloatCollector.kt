package com.ixmevan.moj.data

import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelFloatCollector(private val model: ChatViewModel) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Stores position as emitted, unclamped, and other fields are copied.
        model._uiState.value = model._uiState.value.copy(position = value)
    }
}
