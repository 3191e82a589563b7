/*
 * Claims a referral code; success reloads referral info before reporting, and failure reports the
 * error or fallback text.
 */
package com.ixmevan.moj.data

suspend fun ChatViewModel.claimReferral(code: String, onResult: (Boolean, String) -> Unit) {
    MojApi.claimReferralCode(code).fold(
        onSuccess = { msg -> loadReferralInfo(); onResult(true, msg) },
        onFailure = { onResult(false, it.message ?: "خطا در ثبت کد معرف") },
    )
}
