/*
 * Loads the purchasable packages and the RSA public key from the billing endpoint and wraps them
 * in BazaarBillingInfo. The blocking call runs on Dispatchers.IO under the shared session header.
 * Null means the HTTP status failed, the body lacked "ok": true, or parsing threw; a thrown
 * exception is printed before returning null.
 */
package com.ixmevan.moj.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MojApi.getBillingPackages(): BazaarBillingInfo? = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("${MojApi.BASE_URL}/api/billing/packages")
            .header("X-Session-ID", MojApi.sessionId)
            .get()
            .build()
        val resp = MojApi.client.newCall(req).execute()
        if (!resp.isSuccessful) null
        else {
            val json = JSONObject(resp.body?.string() ?: "{}")
            // return@withContext leaves the whole block, so a reply whose "ok" is false or absent
            // gives null even when the HTTP status succeeded.
            if (!json.optBoolean("ok", false)) return@withContext null
            val publicKey = json.optString("rsa_public_key", "")
            val packages = json.optJSONArray("packages") ?: JSONArray()
            val pkgList = mutableListOf<BazaarPackage>()
            // Each element must be a JSON object, since getJSONObject throws on anything else. The
            // catch then turns the whole result into null rather than skipping that one entry.
            for (i in 0 until packages.length()) {
                val item = packages.getJSONObject(i)
                pkgList.add(
                    BazaarPackage(
                        sku = item.optString("sku", ""),
                        title = item.optString("title", ""),
                        titleEn = item.optString("title_en", ""),
                        descFa = item.optString("desc_fa", ""),
                        descEn = item.optString("desc_en", ""),
                        drops = item.optInt("drops", 0),
                        priceToman = item.optInt("price_toman", 0),
                        priceRials = item.optLong("price_rials", 0L),
                        badge = item.optString("badge", "")
                    )
                )
            }
            BazaarBillingInfo(ok = true, rsaPublicKey = publicKey, packages = pkgList)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
