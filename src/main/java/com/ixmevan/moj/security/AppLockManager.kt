/*
 * Keeps an optional app lock: a PIN stored as a hex SHA-256 digest, on/off flags and a last-unlock
 * timestamp in private SharedPreferences, plus an in-memory session flag. isAppLocked combines
 * them. A disabled lock means the app is open. A fresh process, where the flag is false, means it
 * is locked. Otherwise the app locks once more than 60 seconds have passed since the stored
 * timestamp. markUnlocked, setLock with enabled true, and a successful biometric prompt set the
 * flag and refresh the timestamp, while onAppBackgrounded refreshes only the timestamp.
 */
package com.ixmevan.moj.security

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.MessageDigest

object AppLockManager {

    private const val PREFS_NAME = "moj_app_lock_prefs"
    private const val KEY_PIN_HASH = "app_lock_pin_hash"
    private const val KEY_LOCK_ENABLED = "app_lock_enabled"
    private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
    private const val KEY_LAST_UNLOCK = "last_unlock_ms"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isLockEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_LOCK_ENABLED, false)
    }

    fun isBiometricEnabled(context: Context): Boolean {
        // Defaults to true when the key was never written.
        return getPrefs(context).getBoolean(KEY_BIOMETRIC_ENABLED, true)
    }

    fun hasPin(context: Context): Boolean {
        // A missing key and a stored blank string both count as no PIN.
        val hash = getPrefs(context).getString(KEY_PIN_HASH, "") ?: ""
        return hash.isNotBlank()
    }

    fun verifyPin(context: Context, pin: String): Boolean {
        val saved = getPrefs(context).getString(KEY_PIN_HASH, "") ?: ""
        if (saved.isBlank()) return true
        return hashPin(pin) == saved
    }

    fun setLock(context: Context, enabled: Boolean, pin: String? = null, biometric: Boolean = true) {
        val editor = getPrefs(context).edit()
        editor.putBoolean(KEY_LOCK_ENABLED, enabled)
        editor.putBoolean(KEY_BIOMETRIC_ENABLED, biometric)
        // A non-blank PIN replaces the stored hash. A null or blank PIN keeps the existing hash
        // when enabling and clears it when disabling.
        if (!pin.isNullOrBlank()) {
            editor.putString(KEY_PIN_HASH, hashPin(pin))
        } else if (!enabled) {
            editor.remove(KEY_PIN_HASH)
        }
        editor.apply()
        // Enabling counts as an unlock, so isAppLocked returns false until the timeout passes.
        if (enabled) {
            sessionUnlocked = true
            updateLastUnlock(context)
        }
    }

    /**
     * Unlike setLock with enabled false, this leaves the biometric flag as it was.
     */
    fun disableLock(context: Context) {
        getPrefs(context).edit()
            .putBoolean(KEY_LOCK_ENABLED, false)
            .remove(KEY_PIN_HASH)
            .apply()
        sessionUnlocked = true
    }

    fun canAuthenticateBiometric(context: Context): Boolean {
        val manager = BiometricManager.from(context)
        // BIOMETRIC_WEAK accepts weak and stronger biometrics; any status other than success, such
        // as no hardware or nothing enrolled, gives false.
        return manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private const val TIMEOUT_MS = 60_000L
    /**
     * Held only in memory, so each new process starts locked while the lock is enabled, whatever
     * the stored timestamp says.
     */
    private var sessionUnlocked = false

    fun isAppLocked(context: Context): Boolean {
        if (!isLockEnabled(context)) return false
        if (!sessionUnlocked) return true
        val lastUnlock = getPrefs(context).getLong(KEY_LAST_UNLOCK, 0L)
        // Example: last unlock at 1_000_000 and now 1_060_001 gives 60_001 > 60_000, so locked; at
        // exactly 1_060_000 it stays unlocked. A missing timestamp reads as 0, which means locked.
        return System.currentTimeMillis() - lastUnlock > TIMEOUT_MS
    }

    fun markUnlocked(context: Context) {
        sessionUnlocked = true
        updateLastUnlock(context)
    }

    fun onAppBackgrounded(context: Context) {
        updateLastUnlock(context)
    }

    private fun updateLastUnlock(context: Context) {
        getPrefs(context).edit()
            .putLong(KEY_LAST_UNLOCK, System.currentTimeMillis())
            .apply()
    }

    fun authenticateWithBiometric(
        activity: FragmentActivity,
        title: String = "ورود به خلوتگاه موج",
        subtitle: String = "برای دسترسی به همدم، اثر انگشتت را تایید کن",
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Callbacks run on the main thread, so onSuccess and onError may touch the UI.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // Cancellation and a tap on the negative (PIN) button also arrive here as errors.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                onError(errString.toString())
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                markUnlocked(activity)
                onSuccess()
            }

            // A single rejected attempt keeps the prompt open; only success or a final error
            // reaches the caller.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        }

        val biometricPrompt = BiometricPrompt(activity, executor, callback)
        // BiometricPrompt requires negative button text when device credentials are not allowed.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("استفاده از رمز پین")
            .build()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Unsalted digest rendered as two lowercase hex characters per byte, giving 64 characters;
     * verifyPin compares it by plain string equality.
     */
    private fun hashPin(pin: String): String = try {
        MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        pin
    }
}
