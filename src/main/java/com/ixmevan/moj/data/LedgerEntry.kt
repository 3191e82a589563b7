/*
 * Immutable ledger row holding a delta, a kind, a reason and a balanceAfter value, where only
 * createdAt has a default.
 */
package com.ixmevan.moj.data

data class LedgerEntry(
    val delta: Int,
    val kind: String,
    val reason: String,
    val balanceAfter: Int,
    val createdAt: String = "",
)
