package com.ixmevan.moj.data

/**
 * Returns immediately without reading or changing any view-model state.
 */
suspend fun ChatViewModel.typewriterJob() {
}
