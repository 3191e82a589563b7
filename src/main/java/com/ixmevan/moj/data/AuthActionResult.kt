/*
 * Outcome of an authentication action, optionally carrying a session id and rescue code.
 */
package com.ixmevan.moj.data

data class AuthActionResult(
    val ok: Boolean,
    val message: String = "",
    val sessionId: String = "",
    val rescueCode: String = ""
) {
    /**
     * Alias for ok, just as error below aliases message.
     */
    val isSuccess: Boolean get() = ok
    val error: String get() = message
}
