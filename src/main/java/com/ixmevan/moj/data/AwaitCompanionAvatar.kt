package com.ixmevan.moj.data

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Keep asking the backend until the companion avatar is ready (not the guide_avatar placeholder).
 * After the timeout, returns the latest backend snapshot even if generation is still pending.
 */
suspend fun ChatViewModel.awaitCompanionAvatar(
    timeoutMs: Long,
): CompanionState? = coroutineScope {
    val start = System.currentTimeMillis()
    // Stops on cancellation or once timeoutMs elapses; with a zero or negative timeout no poll
    // runs, only the final fetch.
    while (isActive && System.currentTimeMillis() - start < timeoutMs) {
        try {
            MojApi.getState().getOrNull()?.let { s ->
                if (!s.avatarUrl.isNullOrBlank() && !s.avatarUrl.contains("guide_avatar")) {
                    _uiState.value = _uiState.value.copy(companion = s, quickReplies = if (s.isOnboarded) emptyList() else s.initialOptions)
                    return@coroutineScope s
                }
            }
        } catch (e: Exception) {
            // Failed attempt; try again after the delay
        }
        // Waits even after a failure, so a 5_000 ms timeout allows at most five polls.
        delay(1_200)
    }
    // After the timeout, stores the snapshot even with a placeholder avatar and leaves options
    // unchanged.
    try {
        MojApi.getState().getOrNull()?.let { s ->
            _uiState.value = _uiState.value.copy(companion = s)
            return@coroutineScope s
        }
    } catch (e: Exception) {
        // Fall back to the companion already in the UI state
    }
    _uiState.value.companion
}
