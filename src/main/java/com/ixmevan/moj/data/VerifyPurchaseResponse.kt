/*
 * Holds a purchase check's outcome: success, drops granted, balance and detail, with an empty
 * default reason.
 */
package com.ixmevan.moj.data

data class VerifyPurchaseResponse(
    val ok: Boolean,
    val dropsGranted: Int,
    val balance: Int,
    val detail: String,
    val reason: String = "",
)
