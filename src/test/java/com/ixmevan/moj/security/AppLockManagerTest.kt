/*
 * Checks AppLockManager against the SharedPreferences of a Robolectric context: setting a PIN,
 * verifying it, and how the lock depends on the time since the last unlock. The tests age that
 * time by writing last_unlock_ms straight into moj_app_lock_prefs. They set it 61 s back, just
 * past the 60 s window.
 */
package com.ixmevan.moj.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLockManagerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun pinIsCheckedAndTheLockFollowsTheSixtySecondWindow() {
        AppLockManager.setLock(ctx, enabled = true, pin = "1234", biometric = false)
        assertTrue(AppLockManager.verifyPin(ctx, "1234"))
        assertFalse(AppLockManager.verifyPin(ctx, "4321"))
        // Right after setLock the app is expected to count as just unlocked, so it is not locked.
        assertFalse(AppLockManager.isAppLocked(ctx))

        ctx.getSharedPreferences("moj_app_lock_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_unlock_ms", System.currentTimeMillis() - 61_000L).commit()
        // An unlock 61 s old is outside the window, so the lock now applies.
        assertTrue(AppLockManager.isAppLocked(ctx))

        AppLockManager.markUnlocked(ctx)
        assertFalse(AppLockManager.isAppLocked(ctx))

        AppLockManager.disableLock(ctx)
        assertFalse(AppLockManager.isAppLocked(ctx))
        // disableLock is expected to remove the stored PIN as well as turn the lock off.
        assertFalse(AppLockManager.hasPin(ctx))
    }

    /** The fingerprint switch (setLock without a PIN) keeps the PIN; leaving the app restarts the 60 s window. */
    @Test
    fun pinIsKeptAndLeavingRestartsTheWindow() {
        AppLockManager.setLock(ctx, enabled = true, pin = "1234", biometric = false)
        AppLockManager.setLock(ctx, enabled = true, biometric = true)
        assertTrue(AppLockManager.isBiometricEnabled(ctx))
        assertFalse(AppLockManager.verifyPin(ctx, "9999"))
        assertTrue(AppLockManager.verifyPin(ctx, "1234"))

        ctx.getSharedPreferences("moj_app_lock_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_unlock_ms", System.currentTimeMillis() - 61_000L).commit()
        AppLockManager.onAppBackgrounded(ctx)
        assertFalse(AppLockManager.isAppLocked(ctx))
    }
}
