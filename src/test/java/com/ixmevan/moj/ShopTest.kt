/*
 * Drives the shop dialog from the purse. A bad coupon is refused. MOJ20, typed in lower case, cuts
 * the store price but leaves the bank price as it was. The store purchase fails through the
 * billing stub. The bank route opens a view intent and stays pending until the test marks that
 * payment paid, and then the purse is credited.
 */
package com.ixmevan.moj

import android.content.Intent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.ixmevan.moj.ui.Coin
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 23: the shop dialog: packages, coupons, an unpaid store purchase and a bank payment. */
class ShopTest : MojTestBase(onboarded = true) {
    /**
     * Going back to STARTED and then to RESUMED takes the activity through onPause and onResume,
     * as when the user returns from the bank's page. Each return is when the test expects the
     * payment's state to show.
     */
    private fun backFromGateway() = compose.activityRule.scenario.run {
        moveToState(Lifecycle.State.STARTED)
        moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun shop() {
        click(Coin.PURSE)
        waitFor(Coin.amount(110))
        click("⚡ شارژ کیسه")
        waitFor("کیسه‌ی کوچک")

        field("کد تخفیف داری؟").performTextInput("NOPE")
        click("اعمال")
        waitFor("کد تخفیف معتبر نیست")
        field("NOPE").performTextReplacement("moj20")
        click("اعمال")
        waitFor("MOJ20 • 20٪")
        waitFor("کافه‌بازار: 39200 تومان (49000)")
        waitFor("درگاه بانکی: 49000 تومان")

        // The store stand-in answers unpaid: the user is told, nothing is credited.
        waitFor("کافه‌بازار", substring = false).performClick()
        waitFor("انصراف یا خطا در پرداخت بازار")

        waitFor("درگاه بانکی", substring = false).performClick()
        waitFor("در حال انتقال به درگاه بانکی")
        val gateway = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, gateway.action)
        // The bank asks the price its row shows.
        assertEquals(49000, server.payments.values.single().toman)
        backFromGateway()
        waitFor("تراکنش در انتظار پرداخت")

        // The payment id is the last path segment of the URL the app opened, so paying it here
        // changes what the next return finds.
        server.markPaymentPaid(gateway.data!!.lastPathSegment!!)
        backFromGateway()
        waitFor("پرداخت بانکی شما تایید")
        click("بستن")
        waitFor(Coin.amount(210))
    }
}
