/*
 * Resets a password with a rescue code and, only on success, refreshes auth status, state and drop
 * before onResult.
 */
package com.ixmevan.moj.data

suspend fun runAuthRecoverRescueReset(
    username: String,
    rescueCode: String,
    newPass: String,
    model: ChatViewModel,
    onResult: (Boolean, String) -> Unit
) {
    val r = MojApi.authRecoverRescueReset(username, rescueCode, newPass)
    if (r.ok) {
        model.refreshAuthStatus()
        model.loadState()
        model.loadDrop()
    }
    onResult(r.ok, r.message)
}
