/*
 * Sends the profile edits, shows the reply message, and reloads state only on success.
 */
package com.ixmevan.moj.data

internal suspend fun ChatViewModel.saveProfile(name: String, tagline: String) {
    val result = MojApi.updateProfile(name, tagline)
    dropBillingManager.setWalletMsg(result.message)
    if (result.ok) loadState()
}
