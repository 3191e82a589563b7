/*
 * Sends a completed purchase to the server's billing verify endpoint and turns its JSON reply into
 * a `VerifyPurchaseResponse`, or null when no usable reply arrives.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Runs the blocking call on the IO dispatcher. The current `MojApi.sessionId` goes both in the
 * body and in the `X-Session-ID` header.
 */
internal suspend fun MojApi.verifyBazaarPurchase(sku: String, purchaseToken: String, orderId: String, couponCode: String = ""): VerifyPurchaseResponse? = withContext(Dispatchers.IO) {
    try {
        val bodyJson = JSONObject().apply {
            put("session_id", MojApi.sessionId)
            put("sku", sku)
            put("purchase_token", purchaseToken)
            put("order_id", orderId)
            put("coupon_code", couponCode)
        }.toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/billing/verify")
            .header("X-Session-ID", MojApi.sessionId)
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        // A non-2xx status yields null, so callers cannot tell a rejection with an error body from
        // a network failure.
        if (!resp.isSuccessful) return@withContext null
        // An empty body becomes "{}", which gives a response with ok=false, zero counts and empty
        // texts, not null.
        val json = JSONObject(resp.body?.string() ?: "{}")
        VerifyPurchaseResponse(
            ok = json.optBoolean("ok", false),
            dropsGranted = json.optInt("drops_granted", 0),
            balance = json.optInt("balance", 0),
            detail = json.optString("detail", ""),
            reason = json.optString("reason", "")
        )
    } catch (e: Exception) {
        // Network errors and malformed JSON are printed and reported as null.
        e.printStackTrace()
        null
    }
}
