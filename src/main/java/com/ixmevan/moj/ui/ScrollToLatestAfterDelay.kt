package com.ixmevan.moj.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.ixmevan.moj.data.ChatUiState
import kotlinx.coroutines.delay

internal suspend fun scrollToLatestAfterDelay(
    listState: LazyListState,
    chatUiState: State<ChatUiState>
) {
    // Messages are read only after this 60 ms pause, so later additions count.
    delay(60)
    // Scrolls to the slot right after the last message
    listState.animateScrollToItem(chatUiState.value.messages.size.coerceAtLeast(0))
}
