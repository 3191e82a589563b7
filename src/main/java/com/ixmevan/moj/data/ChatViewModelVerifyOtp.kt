/*
 * Verifies the code and passes the reply's ok flag, message and isNew flag to the callback.
 */
package com.ixmevan.moj.data

internal suspend fun ChatViewModel.verifyOtp(mobile: String, code: String, userName: String, onResult: (Boolean, String, Boolean) -> Unit) {
    val r = MojApi.verifyOtp(mobile, code, userName)
    // On success, the auth, state and drop reloads are called before the callback.
    if (r.ok) {
        refreshAuthStatus()
        loadState()
        loadDrop()
    }
    onResult(r.ok, r.message, r.isNew)
}
