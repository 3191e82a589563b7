/*
 * Registers a user with a security question and answer, and passes the rescue code to onResult.
 */
package com.ixmevan.moj.data

suspend fun runAuthRegister(
    username: String,
    password: String,
    secQ: String,
    secA: String,
    model: ChatViewModel,
    onResult: (Boolean, String, String) -> Unit
) {
    val r = MojApi.authRegister(username, password, secQ, secA)
    // Success refreshes only the auth status, and state and drop are not loaded here.
    if (r.ok) model.refreshAuthStatus()
    onResult(r.ok, r.message, r.rescueCode)
}
