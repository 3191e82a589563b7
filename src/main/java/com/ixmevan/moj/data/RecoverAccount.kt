/*
 * Redeems a recovery code; the wallet message is set whether or not the recovery succeeds.
 */
package com.ixmevan.moj.data

suspend fun ChatViewModel.recoverAccount(code: String) {
    val r = MojApi.accountRecover(code)
    dropBillingManager.setWalletMsg(r.message)
    if (r.ok) {
        _recoveryCode.value = null
        _accountLinked.value = true
        _drop.value = null
        loadState(); loadDrop()
    }
}
