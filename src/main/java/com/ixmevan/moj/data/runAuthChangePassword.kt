/*
 * Sends a password change through MojApi and hands its ok flag and message to onResult.
 */
package com.ixmevan.moj.data

suspend fun runAuthChangePassword(
    current: String,
    newPass: String,
    onResult: (Boolean, String) -> Unit
) {
    val r = MojApi.authChangePassword(current, newPass)
    onResult(r.ok, r.message)
}
