package com.ixmevan.moj.data

/**
 * Redeems a gift code, reloading drop and state only on success.
 */
suspend fun ChatViewModel.redeemGift(code: String) {
    val r = MojApi.dropRedeemGift(code)
    dropBillingManager.setWalletMsg(r.message)
    if (r.ok) { loadDrop(); loadState() }
}
