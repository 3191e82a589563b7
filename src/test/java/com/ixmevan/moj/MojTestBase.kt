package com.ixmevan.moj

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixmevan.moj.data.MojApi
import mojstub.MojStubServer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts MainActivity against the stand-in server. With [onboarded] the saved journey is complete,
 * so the app opens on Home.
 */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: wider, a text field in a dialog never lets Compose go idle under Robolectric.
@Config(qualifiers = "w320dp-h891dp")
abstract class MojTestBase(private val onboarded: Boolean = false) {
    companion object {
        /** A fresh stand-in for each test, so no test sees another's users, codes or notices. */
        lateinit var server: MojStubServer
    }

    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = ctx.getSharedPreferences("moj_prefs", Context.MODE_PRIVATE)

    /** Runs before the activity starts: points the app at the stand-in and sets the saved step. */
    open fun beforeLaunch() {}

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = MojStubServer().start()
            MojApi.BASE_URL = server.baseUrl
            MojApi.init(ctx)
            // AndroidX keeps one ViewModel factory holding the first test's Application; a real
            // process has only one Application, so each test starts with a fresh factory.
            androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java
                .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            if (onboarded) prefs.edit().putString("genesis_step", "COMPLETED").commit()
            beforeLaunch()
        }

        override fun after() = server.stop()
    }).around(compose)

    fun waitFor(text: String, substring: Boolean = true, timeoutMs: Long = 15_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
    }

    fun click(text: String) = waitFor(text).performClick()

    /** Waits for a condition outside the Compose tree, letting the main looper run between checks. */
    fun waitState(timeoutMs: Long = 15_000, cond: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.waitForIdle(); cond() }
}
