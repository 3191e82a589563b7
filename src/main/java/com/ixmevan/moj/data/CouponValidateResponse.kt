/*
 * Holds a coupon check outcome; only ok is required, while code, percent and message default to
 * empty or zero.
 */
package com.ixmevan.moj.data

data class CouponValidateResponse(
    val ok: Boolean,
    val code: String = "",
    val percent: Int = 0,
    val message: String = ""
)
