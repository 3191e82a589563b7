/*
 * Requests a price token for one SKU and coupon code from the billing endpoint. The session id,
 * SKU and coupon go in a JSON POST body alongside the X-Session-ID header. The reply becomes a
 * DynamicTokenResponse only when the HTTP status succeeds and "ok" is true. Otherwise the result
 * is null, and on an exception the error is printed first.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun MojApi.getDynamicPriceToken(sku: String, couponCode: String): DynamicTokenResponse? = withContext(Dispatchers.IO) {
    try {
        val body = JSONObject()
            .put("session_id", MojApi.sessionId)
            .put("sku", sku)
            .put("coupon_code", couponCode)
            .toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/billing/dynamic-token")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) null
        else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // An omitted "sku" falls back to the requested one, but an omitted "coupon_code"
            // becomes "" rather than the code that was sent. dynamic_price_token is null when its
            // key is absent or JSON null, so callers never see the text "null".
            if (!json.optBoolean("ok", false)) null
            else DynamicTokenResponse(
                ok = true,
                sku = json.optString("sku", sku),
                hasDiscount = json.optBoolean("has_discount", false),
                discountPercent = json.optInt("discount_percent", 0),
                couponCode = json.optString("coupon_code", ""),
                originalPriceToman = json.optInt("original_price_toman", 0),
                discountPriceToman = json.optInt("discount_price_toman", 0),
                priceRials = json.optLong("price_rials", 0L),
                dynamicPriceToken = if (json.isNull("dynamic_price_token")) null else json.optString("dynamic_price_token")
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
