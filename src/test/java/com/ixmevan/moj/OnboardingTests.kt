/*
 * Onboarding and login tests that start a fresh, not-onboarded app and drive its screens by
 * visible text, plus helpers other test files use. field(i) picks text fields by index, sha256
 * makes the hashes seeded on the server, and sentCode reads SMS codes from the server's otps map.
 * Each test seeds sessions under server.lock, steps through the screens, and ends by checking
 * MojApi.sessionId or values the server stored.
 */
package com.ixmevan.moj

import android.app.AlarmManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.ViewModelProvider
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MojApi
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The i-th text field on screen, in layout order. */
fun MojTestBase.field(i: Int): SemanticsNodeInteraction {
    // Waits until more than i editable nodes exist, because fields appear only once their screen
    // or dialog is composed; i counts from 0 in the unmerged tree.
    compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true).fetchSemanticsNodes().size > i }
    return compose.onAllNodes(hasSetTextAction(), useUnmergedTree = true)[i]
}

/**
 * Lowercase hex of the 32-byte SHA-256 digest, two digits per byte, so 64 characters; a Byte
 * formats as unsigned, so -1 gives ff.
 */
fun sha256(p: String) = MessageDigest.getInstance("SHA-256").digest(p.toByteArray()).joinToString("") { "%02x".format(it) }

/** The code the stand-in's SMS gateway made for [mobile]. */
fun MojTestBase.sentCode(mobile: String): String {
    // The code exists only after the app has asked for it, so this waits for the map entry under
    // the lock; the map's value is a pair whose first part is the code.
    waitState { synchronized(MojTestBase.server.lock) { MojTestBase.server.otps[mobile] != null } }
    return synchronized(MojTestBase.server.lock) { MojTestBase.server.otps.getValue(mobile).first }
}

/** Job 1: splash, then the entry screen; the launch work is done. */
class StartAppTest : MojTestBase() {
    @Test
    fun splashThenEntry() {
        waitFor("MOJ ECOSYSTEM")
        waitFor("شروع آفرینش")
        // Launch work is done: the last-open time is saved, the notification channel is made and
        // at least one alarm is scheduled.
        assertTrue(prefs.getLong("last_open_ms", 0) > 0)
        assertNotNull(NotificationManagerCompat.from(ctx).getNotificationChannel(Notifications.CHANNEL_ID))
        assertTrue(shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
        val vm = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        waitState { vm.uiState.value.isStateLoaded }
    }
}

/** Job 2: Entry → Description → IdentityCards → Awakening → Home with the greeting; a restart resumes. */
class JourneyTest : MojTestBase() {
    @Test
    fun beginTheJourney() {
        click("شروع آفرینش")
        click("صفحه بعد • مشخصات و شروع")
        field(0).performTextInput("سارا")
        click("ادامه")
        field(0).performTextInput("09121112233")
        click("دریافت کد تایید")
        // The code goes in the second field, after the phone number.
        field(1).performTextInput(sentCode("09121112233"))
        click("تایید کد")
        waitFor("با موفقیت تایید شد")
        click("ادامه")
        // Restart half-way: the saved genesis_step and card bring the journey back here.
        compose.activityRule.scenario.recreate()
        waitFor("نام، جنس و لحن او را برگزین")
        field(0).performTextInput("آوا")
        click("ادامه")
        click("آفرینش همدم ✨")
        // A restart while the awakening shows comes back to it.
        waitFor("شروع گفتگو با آوا")
        compose.activityRule.scenario.recreate()
        click("شروع گفتگو با آوا")
        waitFor("من آوا هستم")
        // The companion's name reaches the server, and the journey is stored as COMPLETED, so a
        // later launch opens Home.
        assertEquals("آوا", server.session(MojApi.sessionId)!!.companionName)
        assertEquals("COMPLETED", prefs.getString("genesis_step", null))
    }
}

/** Job 3: Entry's login dialog, a wrong code once, then the right one moves to the phone's session. */
class PhoneLoginTest : MojTestBase() {
    @Test
    fun loginByPhone() {
        synchronized(server.lock) { server.sessionFor("phone-owner").apply { phone = "09125556677"; onboarded = true; companionName = "نیلو" } }
        click("ورود به حساب قبلی")
        field(0).performTextReplacement("09125556677")
        click("دریافت کد تایید")
        val code = sentCode("09125556677")
        waitFor("ورود به همدم")
        // A code that cannot match: 1111 when the real one is 0000, otherwise 0000.
        field(0).performTextReplacement(if (code == "0000") "1111" else "0000")
        click("ورود به همدم")
        waitFor("کد تایید اشتباه است")
        field(0).performTextReplacement(code)
        click("ورود به همدم")
        waitFor("نیلو")
        // Login switches the app to the phone owner's session id.
        assertEquals("phone-owner", MojApi.sessionId)
    }
}

/** Job 4: WelcomeScreen from Entry's existing-login: a wrong password, then the security-question reset. */
class PasswordLoginTest : MojTestBase() {
    @Test
    fun loginByPasswordAndReset() {
        synchronized(server.lock) {
            server.sessionFor("account-owner").apply {
                // Password and answer are stored as SHA-256 hex, the same form the reset is
                // checked against at the end.
                username = "sara"; password = sha256("first-pass"); question = "غذای مورد علاقه شما چیست؟"
                answer = sha256("kabab"); onboarded = true; companionName = "نیلو"
            }
        }
        click("→")
        waitFor("همدمی داری؟ ورود به حساب کاربری").performScrollTo().performClick()
        field(0).performTextReplacement("sara")
        field(1).performTextReplacement("wrong-pass")
        click("ورود به همدم")
        waitFor("چنین نام کاربری با این رمز پیدا نشد")
        click("رمزت رو فراموش کردی؟")
        // On the reset form the answer is the second field and the new password the third.
        field(1).performTextReplacement("kabab")
        field(2).performTextReplacement("second-pass")
        click("تغییر رمز و ورود")
        waitFor("نیلو")
        assertEquals("account-owner", MojApi.sessionId)
        assertEquals(sha256("second-pass"), server.session("account-owner")!!.password)
    }
}
