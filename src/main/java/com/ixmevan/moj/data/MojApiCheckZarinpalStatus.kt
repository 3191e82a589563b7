/*
 * Asks the server for the state of a Zarinpal payment identified by pid and authority, sending the
 * session id and a fixed full-flavor header. The body is read before the status check so that a
 * non-2xx reply can still show the server's detail. A 2xx reply maps each field with a neutral
 * default (empty, 0 or false), and any exception yields ok=false with the exception message.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MojApi.checkZarinpalStatus(pid: Int, authority: String): ZarinpalStatusResponse = withContext(Dispatchers.IO) {
    try {
        val url = "${MojApi.BASE_URL}/api/pay/zarinpal/status?pid=$pid&authority=$authority"
        val req = Request.Builder()
            .url(url)
            .header("X-Session-ID", MojApi.sessionId)
            .header("X-Moj-Flavor", "full")
            .get()
            .build()

        val resp = MojApi.client.newCall(req).execute()
        val text = resp.body?.string() ?: "{}"
        // A non-JSON error page throws here and is reported by the catch block, not by the status
        // branch below.
        val j = JSONObject(text)

        // For example, a 404 with body {} gives ok=false and a fallback detail that includes 404.
        if (!resp.isSuccessful) {
            return@withContext ZarinpalStatusResponse(false, detail = j.optString("detail", "خطای دریافت وضعیت پرداخت (${resp.code})"))
        }

        ZarinpalStatusResponse(
            ok = j.optBoolean("ok", false),
            status = j.optString("status", ""),
            drops = j.optInt("drops", 0),
            credited = j.optBoolean("credited", false),
            balance = j.optLong("balance", 0L),
            refId = j.optString("ref_id", ""),
            detail = j.optString("detail", "")
        )
    } catch (e: Exception) {
        e.printStackTrace()
        ZarinpalStatusResponse(false, detail = "خطا در استعلام پرداخت: ${e.message}")
    }
}
