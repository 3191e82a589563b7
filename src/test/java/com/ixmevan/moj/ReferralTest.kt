/*
 * Walks the referral page as the app's own user. The page shows the user's code in its share text.
 * Copy puts that code on the clipboard, and share starts a chooser wrapping a send intent that
 * carries it. A friend's code typed in is then recorded on the app's session. The friend's session
 * is made in beforeLaunch, before the app starts.
 */
package com.ixmevan.moj

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.performTextInput
import com.ixmevan.moj.data.MojApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 24: the referral page: code and share text, copy, share, and a friend's code claimed. */
class ReferralTest : MojTestBase(onboarded = true) {
    private lateinit var friend: String
    override fun beforeLaunch() { friend = otherUser("referral-friend") }

    @Test
    fun referral() {
        click("دعوت دوستان")
        // The user's code is R followed by the server's id for the app's session, the same form
        // the friend's code takes when typed in below.
        val mine = "R" + server.session(MojApi.sessionId)!!.userId
        waitFor("با کد $mine به موج بپیوند")

        click("📋 کپی کد")
        assertEquals(mine, ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        click("🚀 ارسال به دوستان")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(mine))

        field("مثلاً MOJ-7K9P").performTextInput("R$friend")
        // Another user's call just before the claim doesn't take it over.
        otherUser("referral-other")
        click("ثبت")
        waitFor("کد معرف ثبت شد")
        click("عالیه!")
        assertEquals("referral-friend", server.session(MojApi.sessionId)!!.referredBy)
        assertEquals(null, server.session("referral-other")!!.referredBy)
    }
}
