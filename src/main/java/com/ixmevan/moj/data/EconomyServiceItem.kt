/*
 * Immutable record of one economy service holding a title, a cost, a reward and an enabled flag,
 * where every property has a default so it can be built with no arguments.
 */
package com.ixmevan.moj.data

data class EconomyServiceItem(
    val id: String = "",
    val emoji: String = "",
    val title: String = "",
    val rateText: String = "",
    val cost: Int = 0,
    val reward: Int = 0,
    val enabled: Boolean = true,
)
