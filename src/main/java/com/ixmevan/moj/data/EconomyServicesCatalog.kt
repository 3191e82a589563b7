/*
 * Groups economy service items into separate expense and income lists, and both lists start empty
 * by default.
 */
package com.ixmevan.moj.data

data class EconomyServicesCatalog(
    val expenses: List<EconomyServiceItem> = emptyList(),
    val incomes: List<EconomyServiceItem> = emptyList(),
)
