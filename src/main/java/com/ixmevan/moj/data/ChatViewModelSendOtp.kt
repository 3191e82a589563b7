/*
 * Requests a code and passes the reply's ok flag, message and expiry to the callback.
 */
package com.ixmevan.moj.data

internal suspend fun ChatViewModel.sendOtp(mobile: String, onResult: (Boolean, String, Int) -> Unit) {
    val r = MojApi.sendOtp(mobile)
    onResult(r.ok, r.message, r.expiresIn)
}
