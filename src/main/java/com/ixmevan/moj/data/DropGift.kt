/*
 * Holds a gift's code, amount and expiry time; every field defaults to empty or zero.
 */
package com.ixmevan.moj.data

data class DropGift(
    val code: String = "",
    val amount: Int = 0,
    val expiresAt: Long = 0L
)
