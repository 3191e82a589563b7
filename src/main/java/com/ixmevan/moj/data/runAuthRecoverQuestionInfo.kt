/*
 * Fetches a user's recovery question info and forwards the destructured ok and message pair.
 */
package com.ixmevan.moj.data

suspend fun runAuthRecoverQuestionInfo(
    username: String,
    onResult: (Boolean, String) -> Unit
) {
    val (ok, message) = MojApi.authRecoverQuestionInfo(username)
    onResult(ok, message)
}
