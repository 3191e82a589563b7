package com.ixmevan.moj.data

/**
 * Restores a session from a key, reloading state before reporting success.
 */
suspend fun ChatViewModel.recoverWithSoulKey(key: String, onResult: (Boolean) -> Unit) {
    val r = MojApi.recoverSession(key)
    if (r.isSuccess) { loadState(); onResult(true) }
    else onResult(false)
}
