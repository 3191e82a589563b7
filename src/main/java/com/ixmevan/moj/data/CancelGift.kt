/*
 * Cancels a gift by code, shows the backend message in the wallet, and reloads drop and economy
 * data on success.
 */
package com.ixmevan.moj.data

// ─── Drop / Gift ───

suspend fun ChatViewModel.cancelGift(code: String, onResult: (Boolean, String) -> Unit) {
    val r = MojApi.dropCancelGift(code)
    dropBillingManager.setWalletMsg(r.message)
    if (r.ok) {
        // Filters the gift out locally first, so it disappears before the reloads finish.
        _drop.value?.let { d ->
            _drop.value = d.copy(gifts = d.gifts.filter { it.code != code })
        }
        loadDrop()
        refreshEconomy()
    }
    onResult(r.ok, r.message)
}
