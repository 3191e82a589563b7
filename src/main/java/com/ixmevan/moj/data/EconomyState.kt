/*
 * Immutable economy snapshot holding a balance, lifetime spent and earned totals, a daily bonus
 * flag, costs keyed by string, quests and ledger entries, with every property defaulting to zero,
 * false or empty.
 */
package com.ixmevan.moj.data

data class EconomyState(
    val balance: Int = 0,
    val lifetimeSpent: Int = 0,
    val lifetimeEarned: Int = 0,
    val dailyBonusClaimed: Boolean = false,
    val costs: Map<String, Int> = emptyMap(),
    val quests: List<Quest> = emptyList(),
    val ledger: List<LedgerEntry> = emptyList(),
)
