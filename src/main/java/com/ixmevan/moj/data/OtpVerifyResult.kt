/*
 * Outcome of checking a one-time code. On failure only `message` is meaningful and the other
 * fields keep their empty defaults.
 */
package com.ixmevan.moj.data

data class OtpVerifyResult(
    val ok: Boolean,
    val isNew: Boolean = false,         // first time user
    val sessionId: String = "",
    val phoneNumber: String = "",
    val userName: String = "",
    val companionName: String = "",
    val avatarUrl: String = "",
    val message: String = "",
) {
    /**
     * Read-only aliases for `ok`, `message` and `isNew`, so callers can use either name.
     */
    val isSuccess: Boolean get() = ok
    val error: String get() = message
    val isNewUser: Boolean get() = isNew
}
