/*
 * Checks a coupon code for the current session against the billing endpoint and always returns a
 * CouponValidateResponse instead of throwing.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun MojApi.validateCoupon(code: String): CouponValidateResponse = withContext(Dispatchers.IO) {
    try {
        // The session id is sent both in the body and in the X-Session-ID header.
        val body = org.json.JSONObject()
            .put("session_id", MojApi.sessionId)
            .put("coupon_code", code)
            .toString()
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/billing/validate-coupon")
            .header("X-Session-ID", MojApi.sessionId)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val resp = MojApi.client.newCall(req).execute()
        // A non-2xx reply yields a failure whose message includes the status code, for example
        // 404; resp.code can still be read after close.
        if (!resp.isSuccessful) {
            resp.close()
            val errMsg = "خطای سرور (${resp.code})"
            CouponValidateResponse(false, message = errMsg)
        } else {
            // A missing body is parsed as {}, which gives ok false, an empty code, percent 0 and
            // an empty message.
            val rawBody = resp.body?.string() ?: "{}"
            val j = org.json.JSONObject(rawBody)
            CouponValidateResponse(
                ok = j.optBoolean("ok", false),
                code = j.optString("code", ""),
                percent = j.optInt("percent", 0),
                message = j.optString("message", "")
            )
        }
    } catch (e: Exception) {
        // Network errors and malformed JSON end here, with the exception's message added to the
        // text.
        CouponValidateResponse(false, message = "خطا در ارتباط با سرور: ${e.message}")
    }
}
