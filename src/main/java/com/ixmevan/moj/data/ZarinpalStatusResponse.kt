/*
 * Holds a payment's status; every field except ok defaults to zero, false or empty.
 */
package com.ixmevan.moj.data

data class ZarinpalStatusResponse(
    val ok: Boolean,
    val status: String = "",
    val drops: Int = 0,
    val credited: Boolean = false,
    val balance: Long = 0,
    val refId: String = "",
    val detail: String = "",
)
