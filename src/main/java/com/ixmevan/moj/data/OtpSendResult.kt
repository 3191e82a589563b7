/*
 * Result of requesting a one-time code, with defaults for optional fields.
 */
package com.ixmevan.moj.data

data class OtpSendResult(
    val ok: Boolean,
    val message: String = "",
    val expiresIn: Int = 180,
    val retryAfter: Int = 0,
    val devCode: Int? = null,
)
