package com.ixmevan.moj

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.ui.MojColors
import com.ixmevan.moj.ui.ThemePresets
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Home → the Me tab. */
private fun MojTestBase.openMe() = waitFor("من", substring = false).performClick()

/** Clicks what shows exactly [text], scrolled into view when it sits in a scrolling column. */
private fun MojTestBase.tap(text: String, last: Boolean = false) {
    waitFor(text, substring = false)
    val all = compose.onAllNodesWithText(text)
    val node = all[if (last) all.fetchSemanticsNodes().size - 1 else 0]
    runCatching { node.performScrollTo() }
    // The click action itself: a touch can land beside a dialog that is still being laid out.
    node.performSemanticsAction(SemanticsActions.OnClick)
}

private fun MojTestBase.toast(text: String) = waitState { ShadowToast.showedToast(text) }

/** Job 13: the memories sheet, the inbox's i-log, the biography, and a gallery item deleted from the chat's sheet. */
class MemoriesTest : MojTestBase(onboarded = true) {
    override fun beforeLaunch() {
        MojApi.sessionId = "memories-sid"
        otherUser("memories-sid")
        synchronized(server.lock) { server.session("memories-sid")!!.apply {
            memories += "امروز کنار دریا قدم زدیم"
            ilog += JSONObject(mapOf("created_at" to "12:30", "content" to "از موج‌ها گفتی", "mood" to "آرام"))
            gallery += JSONObject(mapOf("id" to 901, "media_url" to "/media/guide_avatar.png", "media_type" to "image", "title" to "دریا", "created_at" to "12:31"))
        } }
    }

    @Test
    fun memories() {
        openMe()
        tap("یادگاری")
        waitFor("امروز کنار دریا قدم زدیم")
        val vm = ViewModelProvider(compose.activity)[ChatViewModel::class.java]
        waitState { vm.uiState.value.biography?.stats?.memories == 1 }
        tap("بستن")
        tap("صندوق")
        waitFor("از موج‌ها گفتی")
        tap("گفتگو")
        compose.onNodeWithContentDescription("گالری").performClick()
        waitFor("در دریای موج پدید آمد")
        compose.onNodeWithContentDescription("حذف نگاره").performClick()
        tap("حذف نگاره")
        waitFor("هنوز تصویری خلق نشده")
        assertEquals(0, server.session("memories-sid")!!.gallery.size)
    }
}

/** Job 17: the notifications page, the system notification for a new broadcast, and the scheduled check. */
class NotificationsTest : MojTestBase(onboarded = true) {
    override fun beforeLaunch() {
        server.addNotification("اعلان یکم", "متن یکم")
        server.addNotification("اعلان دوم", "متن دوم", "/offer/new-moon")
    }

    @Test
    fun notifications() {
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitState { nm.allNotifications.isNotEmpty() }
        assertEquals(listOf("اعلان دوم"), nm.allNotifications.map { it.extras.getString("android.title") })
        assertEquals("${server.baseUrl}/offer/new-moon", shadowOf(nm.allNotifications[0].contentIntent).savedIntent.dataString)

        openMe()
        tap("همهٔ اعلان‌ها")
        tap("اعلان دوم")
        val s = server.session(MojApi.sessionId)!!
        waitState { synchronized(server.lock) { s.readIds.size == 1 } }
        // Let the page's own reload land first: it would bring back what is dismissed only locally.
        Thread.sleep(500)
        tap("✕")
        gone("اعلان دوم")
        tap("خواندن همه ✓")
        waitFor("همه‌چیز خوانده شده")
        tap("پاک کردن همه")
        waitFor("اعلانی نیست")

        // The scheduled check posts what arrived since.
        server.addNotification("اعلان سوم", "متن سوم")
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .first { it.type == AlarmManager.ELAPSED_REALTIME && it.interval == AlarmManager.INTERVAL_FIFTEEN_MINUTES }
        alarm.operation!!.send()
        waitState { nm.allNotifications.any { it.extras.getString("android.title") == "اعلان سوم" } }
    }
}

/** Job 18: the profile's name and tagline are saved; deleting my data starts a new session. */
class ProfileTest : MojTestBase(onboarded = true) {
    @Test
    fun profile() {
        openMe()
        tap("ویرایش نام و شعار")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("سارا")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("رهگذر دریا")
        tap("ذخیره")
        toast("ذخیره شد ✨")
        val sid = MojApi.sessionId
        assertEquals("سارا", server.session(sid)!!.companionName)
        // The server's answer comes back on the profile.
        waitFor("سارا", substring = false)
        waitFor("رهگذر دریا", substring = false)

        tap("حذف کامل اطلاعات")
        tap("پاک کن")
        waitState { MojApi.sessionId != sid }
        // A request still in flight may start the old id afresh; its data is gone either way.
        assertNotEquals("سارا", server.session(sid)?.companionName)
    }
}

/** Job 19: register (the rescue code is shown), a wrong current password, recovery by question, log out. */
class AccountTest : MojTestBase(onboarded = true) {
    @Test
    fun account() {
        openMe()
        tap("ساخت حساب با نام کاربری")
        field("نام کاربری").performTextInput("sara_m")
        field("رمز عبور (حداقل ۴ نویسه)").performTextInput("pass5")
        field("سوال امنیتی").performTextInput("شهر تولد؟")
        field("پاسخ سوال امنیتی شما").performTextInput("شیراز")
        tap("ثبت")
        val sid = MojApi.sessionId
        waitState { server.session(sid)!!.rescueCode.isNotEmpty() }
        waitFor(server.session(sid)!!.rescueCode)
        tap("📋 کپی کد نجات و تایید")

        tap("تغییر رمز عبور")
        field("رمز عبور فعلی").performTextInput("wrong")
        field("رمز عبور جدید (حداقل ۴ نویسه)").performTextInput("next1234")
        field("تکرار رمز عبور جدید").performTextInput("next1234")
        tap("تغییر رمز")
        waitFor("رمز فعلی نادرست است")
        tap("انصراف")

        tap("بازیابی با سوال امنیتی")
        field("نام کاربری").performTextInput("sara_m")
        tap("ادامه")
        waitFor("شهر تولد؟")
        field("پاسخ سوال امنیتی شما").performTextInput("شیراز")
        field("رمز عبور جدید (حداقل ۴ نویسه)").performTextInput("new12345")
        tap("تغییر رمز")
        toast("رمز تازه ثبت شد ✓")

        tap("خروج از حساب")
        tap("خروج از حساب", last = true)
        waitState { MojApi.sessionId != sid }
        waitFor("ساخت حساب با نام کاربری")
    }
}

/** Job 20: a preset from the theme sheet recolours the app and goes to the server. */
class ThemeTest : MojTestBase(onboarded = true) {
    @Test
    fun theme() {
        openMe()
        tap("پوسته و رنگ")
        val preset = ThemePresets.list.last { it.id != ThemePresets.currentThemeId }
        val before = MojColors.bg
        tap(preset.name)
        waitState { server.session(MojApi.sessionId)!!.themeId == preset.id }
        val picked = MojColors.bg
        assertNotEquals(before, picked)
        // On resume the server's theme, the pick, replaces the one cached at launch.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitState { MojApi.cachedTheme()?.optString("id") == preset.id && MojColors.bg == picked }
    }
}

/** Job 21: a PIN set from the Me tab locks the app after 60 s away. */
class PinLockTest : MojTestBase(onboarded = true) {
    @Test
    fun pinLocks() {
        openMe()
        waitFor("قفل ورود به خلوتگاه موج")
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size.let { n ->
            compose.onAllNodes(isToggleable())[n - 1].performScrollTo().performClick()
        }
        field("پین ۴ رقمی").performTextInput("1234")
        field("تکرار پین").performTextInput("1234")
        tap("ثبت پین قفلکاری")
        waitFor("تغییر پین عددی")

        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // 61 s away: the moment it left, moved back.
        ctx.getSharedPreferences("moj_app_lock_prefs", 0).edit()
            .putLong("last_unlock_ms", System.currentTimeMillis() - 61_000L).commit()
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("خلوتگاه با")
    }
}
