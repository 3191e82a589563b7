/*
 * Tests account recovery and gift cancelling through the activity's own ChatViewModel, against the
 * test server. beforeLaunch sets up a named session before the app starts, so the first test can
 * see that companion load. Each step then waits for view model state to change instead of assuming
 * calls finish at once.
 */
package com.ixmevan.moj

import androidx.lifecycle.ViewModelProvider
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MojApi
import org.junit.Assert.assertEquals
import org.junit.Test

/** The session and drop rules under jobs 19 and 22, driven through the ChatViewModel the app made. */
class AccountRulesTest : MojTestBase(onboarded = true) {
    /**
     * Looked up on every access from the activity's ViewModelProvider, so it returns the same
     * instance the screen works with.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ChatViewModel::class.java]

    /**
     * Runs before the activity launches, so the app starts with this session id already in MojApi.
     */
    override fun beforeLaunch() {
        MojApi.sessionId = "recover-sid"
        otherUser("recover-sid")
        synchronized(server.lock) { server.session("recover-sid")!!.companionName = "نیلو" }
    }

    @Test
    fun recoveryMovesTheSessionThatLaterCallsUse() {
        waitState { vm.uiState.value.companion.name == "نیلو" }
        vm.claimAccount()
        waitState { vm.recoveryCode.value != null }
        val code = vm.recoveryCode.value!!
        vm.authLogout()
        waitState { vm.uiState.value.companion.name == "همدم" }

        // A code this short is expected to give the length message before the real code is tried.
        vm.recoverAccount("ABC")
        waitState { vm.walletMsg.value == "کد باید ۱۲ حرف باشد" }
        vm.recoverAccount(code)
        waitState { vm.walletMsg.value == "✓ برگشتی — نیلو اینجاست" }
        assertEquals("recover-sid", MojApi.sessionId)
        waitState { vm.uiState.value.companion.name == "نیلو" }

        otherUser("soul-owner")
        val key = server.session("soul-owner")!!.soulKey
        var ok: Boolean? = null
        // The key is passed with spaces around it, and the test still expects success.
        vm.recoverWithSoulKey(" $key ") { ok = it }
        waitState { ok == true }
        assertEquals("soul-owner", MojApi.sessionId)
    }

    @Test
    fun giftCancelPaysBackAndAnUnreachableServerIsSaid() {
        waitState { vm.uiState.value.isStateLoaded }
        vm.createGift(30)
        waitState { vm.drop.value?.gifts?.size == 1 }
        // The balance from before the gift is rebuilt by adding back the 30 drops the gift took.
        // For example, 70 left after the gift means 100 is expected after the cancel.
        val before = vm.drop.value!!.balance + 30
        var answer: Pair<Boolean, String>? = null
        vm.cancelGift(vm.drop.value!!.gifts[0].code) { ok, msg -> answer = ok to msg }
        waitState { answer != null && vm.drop.value?.gifts?.isEmpty() == true }
        assertEquals(true to "هدیه لغو شد و 30 قطره برگشت.", answer)
        assertEquals(before, vm.drop.value!!.balance)

        // Nothing listens on port 1 in the test, so the redeem call cannot connect, and the
        // connection-error message is expected.
        MojApi.BASE_URL = "http://127.0.0.1:1"
        vm.redeemGift("ABCDEFGH")
        waitState { vm.walletMsg.value == "ارتباط با سرور برقرار نشد" }
    }
}
