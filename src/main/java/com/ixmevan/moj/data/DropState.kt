/*
 * Immutable snapshot of a drop-based balance: current and lifetime totals, timing toward the next
 * drop, wake and service costs, transfer limits, gifts, chat counters and a services catalog.
 */
package com.ixmevan.moj.data

import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/**
 * Every field has a default, so DropState() gives a zero balance in state "alive"; default
 * dailyBurn 24 times secondsPerDrop 3600 is 86,400 seconds.
 */
data class DropState(
    val balance: Int = 0,
    val state: String = "alive",
    val unit: String = "قطره",
    val purse: String = "کیسه",
    val dailyBurn: Int = 24,
    val secondsPerDrop: Double = 3600.0,
    val nextDropIn: Int = 0,
    val progress: Float = 0f,
    val wakeCost: Int = 40,
    val biranghMessages: Int = 3,
    val biranghUsed: Int = 0,
    val lowThreshold: Int = 30,
    val transferMin: Int = 1,
    val transferMax: Int = 500,
    val gifts: List<DropGift> = emptyList(),
    val lifetimeEarned: Int = 0,
    val lifetimeSpent: Int = 0,
    val costs: Map<String, Int> = emptyMap(),
    val chatMsgCount: Int = 0,
    val chatMessagesPerDrop: Int = 20,
    val services: EconomyServicesCatalog = EconomyServicesCatalog(),
)
