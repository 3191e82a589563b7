/*
 * Fetches referral details for the session as a Result. It succeeds only when the HTTP status is
 * successful and the body's ok flag is true. Otherwise it fails with the server's detail message
 * or a fixed Persian fallback, and exceptions, including malformed JSON, fail with the original
 * exception.
 */
package com.ixmevan.moj.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MojApi.getReferralInfo(): Result<ReferralInfo> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder().url("${MojApi.BASE_URL}/api/referral/info")
            .header("X-Session-ID", MojApi.sessionId)
            .build()
        val res = MojApi.client.newCall(req).execute()
        // The body is parsed before the status check, so an error response's detail text can be
        // reported.
        val json = JSONObject(res.body?.string() ?: "{}")
        if (res.isSuccessful && json.optBoolean("ok", false)) {
            Result.success(
                ReferralInfo(
                    ok = true,
                    referralCode = json.optString("referral_code", ""),
                    shareText = json.optString("share_text", ""),
                    invitedCount = json.optInt("invited_count", 0),
                    rewardedCount = json.optInt("rewarded_count", 0),
                    totalEarned = json.optInt("total_earned", 0),
                    rewardReferrer = json.optInt("reward_referrer", 30),
                    rewardReferee = json.optInt("reward_referee", 15),
                    requiredDays = json.optInt("required_days", 2),
                    myReferralClaimed = json.optJSONObject("my_referral") != null
                )
            )
        } else {
            Result.failure(IOException(json.optString("detail", "خطا در دریافت اطلاعات معرف")))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
