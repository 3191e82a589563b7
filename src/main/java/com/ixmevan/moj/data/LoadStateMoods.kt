/*
 * Asks MojApi to ensure moods are loaded and ignores any exception it throws.
 */
package com.ixmevan.moj.data

suspend fun ChatViewModel.loadStateMoods() {
    try { MojApi.ensureMoods() } catch (_: Exception) {}
}
