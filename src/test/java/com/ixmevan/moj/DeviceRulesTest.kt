/*
 * Three Robolectric tests that seed the shared server session and prefs in beforeLaunch, which
 * MojTestBase runs after starting the server and before MainActivity launches. They then check
 * what the app does on the device: the AlarmManager shadow for the pending alarm, posted
 * notification titles after a NotificationCheckReceiver broadcast, and ThemePresets with
 * MojColors.
 */
package com.ixmevan.moj

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.graphics.Color
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.ui.MojColors
import com.ixmevan.moj.ui.ThemePresets
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 16: a pending alarm in the state is set on the device and acked; a time already past rings tomorrow. */
class PendingAlarmTest : MojTestBase(onboarded = true) {
    override fun beforeLaunch() {
        MojApi.sessionId = "alarm-sid"
        otherUser("alarm-sid")
        // One minute ago, so today's time has passed and the next one is about 23 h 59 min ahead
        // (86,340,000 ms), inside the 23 h to 24 h range checked below.
        val past = Calendar.getInstance().apply { add(Calendar.MINUTE, -1) }
        val alarm = JSONObject(mapOf("hour" to past.get(Calendar.HOUR_OF_DAY), "minute" to past.get(Calendar.MINUTE), "label" to "دارو"))
        synchronized(server.lock) { server.session("alarm-sid")!!.pendingAlarm = alarm.toString() }
    }

    @Test
    fun pendingAlarmRingsAtItsNextTime() {
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // Milliseconds left to each RTC_WAKEUP alarm, recomputed on every call.
        fun ahead() = alarms.scheduledAlarms.filter { it.type == AlarmManager.RTC_WAKEUP }.map { it.triggerAtTime - System.currentTimeMillis() }
        waitState { ahead().isNotEmpty() }
        assertTrue(ahead().single() in 23 * 3_600_000L..24 * 3_600_000L)
        // The ack empties the server's pendingAlarm, and the app's saved copy must be gone too.
        waitState { server.session("alarm-sid")!!.pendingAlarm.isEmpty() }
        assertNull(prefs.getString("pending_alarm", null))

        val soon = Calendar.getInstance().apply { add(Calendar.MINUTE, 2) }
        // Two minutes ahead is still today, so this alarm is at most 120,000 ms away; any()
        // because the first alarm stays scheduled.
        AlarmHelper.set(ctx, soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), "زود")
        assertTrue(ahead().any { it in 0..120_000L })
    }
}

/** Job 17: the background check posts each broadcast once, never one the app already posted, and none when switched off. */
class NotificationOnceTest : MojTestBase(onboarded = true) {
    override fun beforeLaunch() { server.addNotification("پیش از باز شدن", "یکم") }

    @Test
    fun eachBroadcastIsPostedOnce() {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        fun shown() = shadowOf(nm).allNotifications.map { it.extras.getString("android.title") }
        fun check() = ctx.sendBroadcast(Intent(ctx, NotificationCheckReceiver::class.java))
        // The notice added in beforeLaunch is posted at launch; cancelAll then clears the shade so
        // shown() lists only later posts.
        waitState { shown() == listOf("پیش از باز شدن") }
        Thread.sleep(300); compose.waitForIdle()
        nm.cancelAll()

        server.addNotification("دومی", "دوم")
        server.addNotification("سومی", "سوم")
        check()
        waitState { "سومی" in shown() }
        // Both new notices are posted, and the first one is not posted again.
        assertEquals(setOf("دومی", "سومی"), shown().toSet())

        nm.cancelAll()
        prefs.edit().putBoolean("notif", false).commit()
        server.addNotification("چهارمی", "چهارم")
        check()
        // With posting off, the check still moves last_broadcast_notified_id to the newest
        // notice's id, so this wait proves the check ran before nothing shown is asserted.
        waitState { prefs.getInt("last_broadcast_notified_id", 0) == synchronized(server.lock) { server.notices.last().id } }
        assertEquals(emptyList<String>(), shown())
    }
}

/** Job 20: the server's theme is applied on launch over a cache that does not parse; a theme only the server knows uses its own colours. */
class ServerThemeTest : MojTestBase(onboarded = true) {
    private val pick = listOf("rose_dusk", "mint_dawn").first { it != ThemePresets.currentThemeId }

    override fun beforeLaunch() {
        MojApi.sessionId = "theme-sid"
        otherUser("theme-sid")
        synchronized(server.lock) { server.session("theme-sid")!!.themeId = pick }
        // An unparsable theme cache, which the server's theme must still replace.
        prefs.edit().putString("theme_cache", "{broken").commit()
    }

    @Test
    fun serverThemeIsApplied() {
        waitState { ThemePresets.currentThemeId == pick }
        assertEquals(pick, MojApi.cachedTheme()!!.optString("id"))

        // An id no preset has: its accent #123456 becomes Color(0xFF123456), fully opaque.
        ThemePresets.applyFromBackendJson(JSONObject(mapOf("id" to "server_only", "accent" to "#123456")))
        assertEquals("server_only", ThemePresets.currentThemeId)
        assertEquals(Color(0xFF123456), MojColors.accent)
    }
}
