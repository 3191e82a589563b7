/*
 * Claims a quest without checking the result, then refreshes economy data.
 */
package com.ixmevan.moj.data

suspend fun ChatViewModel.claimQuest(questKey: String) {
    MojApi.claimQuest(questKey)
    refreshEconomy()
}
