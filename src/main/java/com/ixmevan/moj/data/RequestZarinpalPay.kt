/*
 * Starts a Zarinpal payment by posting the pack id, the current session id and a mobile number to
 * the server, then maps the reply into a ZarinpalRequestResponse. It never throws: HTTP errors and
 * exceptions both come back as a response with ok = false and a detail text for the caller to
 * show.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// The mobile defaults to the number verified by OTP, if any.
suspend fun MojApi.requestZarinpalPay(packId: String, mobile: String = prefs?.getString("user_phone", "") ?: ""): ZarinpalRequestResponse = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject()
            .put("pack_id", packId)
            .put("session_id", MojApi.sessionId)
            .put("mobile", mobile)
            .toString()

        val reqBuilder = Request.Builder()
            .url("${MojApi.BASE_URL}/api/pay/zarinpal/request")
            .header("X-Session-ID", MojApi.sessionId)
            .header("X-Moj-Flavor", "full")
            .post(json.toRequestBody("application/json".toMediaType()))

        val resp = MojApi.client.newCall(reqBuilder.build()).execute()
        // The body is read before the status is checked, so an error reply's own detail text is
        // still available below.
        val str = resp.body?.string() ?: "{}"
        val obj = JSONObject(str)

        if (resp.isSuccessful) {
            // A 2xx reply can still carry ok = false; any field the server omits falls back to 0
            // or an empty string.
            ZarinpalRequestResponse(
                ok = obj.optBoolean("ok", false),
                paymentId = obj.optInt("payment_id", 0),
                authority = obj.optString("authority", ""),
                gatewayUrl = obj.optString("gateway_url", ""),
                amountToman = obj.optInt("amount_toman", 0),
                drops = obj.optInt("drops", 0),
                detail = obj.optString("detail", "")
            )
        } else {
            // The server's detail wins when present; otherwise the fallback message embeds the
            // HTTP status, for example 502.
            ZarinpalRequestResponse(
                ok = false,
                detail = obj.optString("detail", "خطا در اتصال به درگاه زرین\u200cپال (${resp.code})")
            )
        }
    } catch (e: Exception) {
        e.printStackTrace()
        ZarinpalRequestResponse(
            ok = false,
            detail = "خطا در اتصال به سرور: ${e.message}"
        )
    }
}
