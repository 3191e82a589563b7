/*
 * Animates the list to the last message, or to index 0 when there are no messages.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.ixmevan.moj.data.ChatUiState

internal suspend fun scrollToLatest(
    listState: LazyListState,
    chatUiState: State<ChatUiState>
) {
    // lastIndex is -1 for an empty list, and coerceAtLeast(0) turns that into 0.
    listState.animateScrollToItem(chatUiState.value.messages.lastIndex.coerceAtLeast(0))
}
