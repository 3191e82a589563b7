/*
 * Pricing result for one sku, with toman prices, a rial total and an optional token.
 */
package com.ixmevan.moj.data

/**
 * Discount and token fields have defaults; the three prices must always be given.
 */
data class DynamicTokenResponse(
    val ok: Boolean,
    val sku: String,
    val hasDiscount: Boolean = false,
    val discountPercent: Int = 0,
    val couponCode: String = "",
    val originalPriceToman: Int,
    val discountPriceToman: Int,
    val priceRials: Long,
    val dynamicPriceToken: String? = null
)
