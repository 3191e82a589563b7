package com.ixmevan.moj.data

import com.ixmevan.moj.service.TrackInfo
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelTrackCollector(private val model: ChatViewModel) : FlowCollector<TrackInfo?> {
    override suspend fun emit(value: TrackInfo?) {
        // A null track sets playingMusicKey to empty and currentMusicUrl to null.
        model._uiState.value = model._uiState.value.copy(
            playingMusicKey = value?.key ?: "",
            currentMusicUrl = value?.url
        )
    }
}
