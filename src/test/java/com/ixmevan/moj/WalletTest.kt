package com.ixmevan.moj

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.ui.Coin
import java.net.HttpURLConnection
import java.net.URL
import mojstub.Rules
import org.junit.Assert.assertEquals
import org.junit.Test

/** The text field whose label or placeholder is [label]. */
internal fun MojTestBase.field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

/** Another user of the stand-in: opens a session [sid] and returns its 8-digit id. */
internal fun otherUser(sid: String): String {
    (URL("${MojTestBase.server.baseUrl}/api/economy/drop").openConnection() as HttpURLConnection)
        .apply { setRequestProperty("X-Session-ID", sid) }.inputStream.close()
    return MojTestBase.server.session(sid)!!.userId
}

/** Job 22: Home → Wallet; the daily bonus, transfers, a gift card made and redeemed, and waking the companion. */
class WalletTest : MojTestBase(onboarded = true) {
    private lateinit var friend: String
    override fun beforeLaunch() { friend = otherUser("wallet-friend") }

    @Test
    fun wallet() {
        click(Coin.PURSE)
        // The app claims the bonus once on opening: 100 to start, plus 10.
        waitFor("گرفته شد ✓")
        waitFor(Coin.amount(110))

        field("شناسه عمومی همسفر (۸ رقمی)").performTextInput(friend)
        field("تعداد قطره (1 تا 500)").performTextInput("25")
        click("انتقال آنی قطره")
        waitFor(Coin.amount(85))
        assertEquals(125, server.session("wallet-friend")!!.balance)
        field("تعداد قطره (1 تا 500)").performTextReplacement("500")
        click("انتقال آنی قطره")
        waitFor("قطره‌ی کافی در کیسه نیست")

        field("تعداد قطره هدیه").performTextInput("20")
        click("ایجاد کارت هدیه")
        waitFor(Coin.amount(65))
        val giftCode = SemanticsMatcher("gift code") { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("(?=.*[A-Z])[A-Z2-9]{8}").matches(it.text) }
        }
        waitState { compose.onAllNodes(giftCode, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        val code = compose.onAllNodes(giftCode, useUnmergedTree = true).fetchSemanticsNodes()[0]
            .config[SemanticsProperties.Text][0].text
        field("کد هدیه یا جایزه").performTextInput(code)
        waitFor("دریافت و شارژ قطره").performScrollTo().performClick()
        waitFor(Coin.amount(85))
    }

    /** A companion that ran out of drops and free messages sleeps until a paid wake. */
    @Test
    fun wake() {
        otherUser(MojApi.sessionId)
        val s = server.session(MojApi.sessionId)!!
        synchronized(server.lock) { s.balance = 0; s.biranghUsed = Rules.BIRANGH_MESSAGES; s.bonusDay = java.time.LocalDate.now().toString() }
        // A message with no drops and no free messages left puts it to sleep; drops that come later don't wake it.
        (URL("${server.baseUrl}/api/chat/stream").openConnection() as HttpURLConnection).apply {
            doOutput = true; setRequestProperty("X-Session-ID", MojApi.sessionId)
            outputStream.use { it.write("{\"message\":\"سلام\"}".toByteArray()) }
        }.inputStream.use { it.readBytes() }
        synchronized(server.lock) { s.move(50, "gift") }
        click(Coin.PURSE)
        waitFor("همدمت خوابیده")
        click("بیدار کن")
        waitFor("همدمت بیدار است")
        assertEquals(10, s.balance)
    }
}
