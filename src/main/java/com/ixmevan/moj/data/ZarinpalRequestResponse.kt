/*
 * Holds a payment request's result; each field except ok defaults to zero or empty.
 */
package com.ixmevan.moj.data

data class ZarinpalRequestResponse(
    val ok: Boolean,
    val paymentId: Int = 0,
    val authority: String = "",
    val gatewayUrl: String = "",
    val amountToman: Int = 0,
    val drops: Int = 0,
    val detail: String = "",
)
