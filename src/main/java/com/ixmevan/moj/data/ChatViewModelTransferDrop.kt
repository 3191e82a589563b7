/*
 * Sends an amount to a recipient, shows the reply message, and reloads drop and state data only on
 * success.
 */
package com.ixmevan.moj.data

internal suspend fun ChatViewModel.transferDrop(to: String, amount: Int) {
    val result = MojApi.dropTransfer(to, amount)
    dropBillingManager.setWalletMsg(result.message)
    if (result.ok) { loadDrop(); loadState() }
}
