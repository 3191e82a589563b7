/*
 * One purchasable package: SKU, localized titles and descriptions, drop count, and price in both
 * toman and rials.
 */
package com.ixmevan.moj.data

data class BazaarPackage(
    val sku: String,
    val title: String,
    val titleEn: String = "",
    val descFa: String = "",
    val descEn: String = "",
    val drops: Int,
    val priceToman: Int,
    val priceRials: Long,
    val badge: String = ""
)
