/*
 * Logs in through MojApi and, only on success, refreshes the model's auth status, state and drop
 * before reporting.
 */
package com.ixmevan.moj.data

suspend fun runAuthLogin(
    username: String,
    password: String,
    model: ChatViewModel,
    onResult: (Boolean, String) -> Unit
) {
    val r = MojApi.authLogin(username, password)
    if (r.ok) {
        model.refreshAuthStatus()
        model.loadState()
        model.loadDrop()
    }
    onResult(r.ok, r.message)
}
