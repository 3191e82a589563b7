/*
 * Immutable referral-program state; every field has a default, so a bare instance has ok false,
 * zero counts and preset reward values.
 */
package com.ixmevan.moj.data

data class ReferralInfo(
    val ok: Boolean = false,
    val referralCode: String = "",
    val shareText: String = "",
    val invitedCount: Int = 0,
    val rewardedCount: Int = 0,
    val totalEarned: Int = 0,
    val rewardReferrer: Int = 30,
    val rewardReferee: Int = 15,
    val requiredDays: Int = 2,
    val myReferralClaimed: Boolean = false
)
