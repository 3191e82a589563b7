package com.ixmevan.moj

import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

fun MojTestBase.gone(text: String) =
    waitState { compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/** Job 5: the home tab follows the server's layout: modules in layout order, enabled tabs and hidden modules. */
class HomeLayoutTest : MojTestBase(onboarded = true) {
    override fun beforeLaunch() { server.homeTabs = "home,me" }
    @After fun reset() { server.homeTabs = "home,chat,me,inbox"; server.hiddenModules = "" }

    @Test
    fun homeFollowsLayout() {
        val presence = waitFor("حال:").fetchSemanticsNode().boundsInRoot
        assertTrue(presence.top < waitFor("کیف پول").fetchSemanticsNode().boundsInRoot.top)
        server.hiddenModules = "BENTO"
        compose.activityRule.scenario.recreate()
        waitFor("حال:")
        waitFor("من", substring = false)
        gone("صندوق")
        gone("گفتگو")
        gone("کیف پول")
    }
}

/** Job 21: the lock overlay refuses a wrong PIN and opens Home on the right one. */
class AppLockTest : MojTestBase(onboarded = true) {
    override fun beforeLaunch() {
        ctx.getSharedPreferences("moj_app_lock_prefs", 0).edit().putBoolean("app_lock_enabled", true)
            .putBoolean("biometric_enabled", false).putString("app_lock_pin_hash", sha256("1234")).commit()
    }

    private fun pin(digits: String) = digits.forEach { waitFor(it.toString(), substring = false).performClick() }

    @Test
    fun pinUnlocks() {
        waitFor("خلوتگاه با")
        // A tap on the covered tab doesn't reach it.
        waitFor("من", substring = false).performClick()
        pin("1235")
        waitFor("رمز پین اشتباه است")
        pin("1234")
        gone("خلوتگاه با")
        waitFor("حال:")
    }
}

/** Job 25: a newer version shows the dialog and one notification with its link; "later" hides it. */
class UpdateDialogTest : MojTestBase() {
    override fun beforeLaunch() { server.latestVersionCode = 7; server.isMandatory = true }
    @After fun reset() { server.latestVersionCode = 1; server.isMandatory = false }

    @Test
    fun updateDialog() {
        waitFor("به‌روزرسانی الزامی")
        waitFor("دریافت از کافه‌بازار")
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("${server.baseUrl}/download/moj-7.apk", shadowOf(posted[0].contentIntent).savedIntent.dataString)
        click("شاید بعداً")
        gone("به‌روزرسانی الزامی")
    }
}
