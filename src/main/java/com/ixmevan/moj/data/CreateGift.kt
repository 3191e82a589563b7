/*
 * Creates a gift of the given amount, shows the backend message, and reloads on success.
 */
package com.ixmevan.moj.data

suspend fun ChatViewModel.createGift(amount: Int) {
    val r = MojApi.dropCreateGift(amount)
    dropBillingManager.setWalletMsg(r.message)
    if (r.ok) { loadDrop(); loadState() }
}
