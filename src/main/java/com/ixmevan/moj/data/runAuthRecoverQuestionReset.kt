/*
 * Resets a password with a security answer, refreshing the model only on success, before onResult
 * runs.
 */
package com.ixmevan.moj.data

suspend fun runAuthRecoverQuestionReset(
    username: String,
    answer: String,
    newPass: String,
    model: ChatViewModel,
    onResult: (Boolean, String) -> Unit
) {
    val r = MojApi.authRecoverQuestionReset(username, answer, newPass)
    if (r.ok) { model.refreshAuthStatus(); model.loadState(); model.loadDrop() }
    onResult(r.ok, r.message)
}
