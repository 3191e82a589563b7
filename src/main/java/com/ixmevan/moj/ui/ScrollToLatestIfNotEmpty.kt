/*
 * Waits 100 ms, then animates to the last message only if one exists.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import com.ixmevan.moj.data.ChatUiState
import kotlinx.coroutines.delay

internal suspend fun scrollToLatestIfNotEmpty(
    listState: LazyListState,
    chatUiState: State<ChatUiState>
) {
    delay(100)
    // The state is read after the delay, so messages added during the wait count. An empty list
    // skips the scroll, so index -1 is never passed.
    if (chatUiState.value.messages.isNotEmpty()) {
        listState.animateScrollToItem(chatUiState.value.messages.lastIndex)
    }
}
