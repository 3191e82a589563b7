/*
 * Draws a full-screen lock that must be passed before the app is shown, plus a settings card for
 * turning that lock on and off and reconfiguring it, with AppLockManager holding the stored state.
 * The overlay reads once whether a PIN exists and whether biometrics are both available and
 * switched on. It starts a biometric prompt right away when they are, and otherwise, or as well,
 * takes a four-digit PIN on a custom keypad, calling onUnlock on success. The settings card
 * mirrors the stored lock and biometric flags in local Compose state and writes each change back
 * through AppLockManager. Setting or changing a PIN goes through SetPinDialog, which only
 * validates the two entries and hands a matching PIN to its caller, leaving storage and closing to
 * the card. All three composables force right-to-left layout.
 */
package com.ixmevan.moj.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.ixmevan.moj.security.AppLockManager

// ═══════════════════════════════════════════════════════════════
// 🔐 پرده قفل ورود به خلوتگاه + پنل تنظیمات قفل برنامه
// ═══════════════════════════════════════════════════════════════

@Composable
fun AppLockOverlay(
    companionName: String,
    onUnlock: () -> Unit
) {
    // The context is the key for every AppLockManager call, and the cast below also uses it as the
    // host the biometric prompt needs.
    val context = LocalContext.current
    val activity = context as? FragmentActivity  // لاک بایومتریک اگر Activity نباشد، صرفاً پین
    val haptic = LocalHapticFeedback.current

    var inputPin by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Both flags are read once when the overlay enters composition and kept by remember, so
    // changes made elsewhere while the lock is visible do not switch the screen between PIN and
    // biometric-only mode. bioEnabled needs the device to support biometrics and the user to have
    // turned them on; if either is false, the prompt never starts.
    val pinMode = remember { AppLockManager.hasPin(context) }
    val bioEnabled = remember {
        AppLockManager.canAuthenticateBiometric(context) && AppLockManager.isBiometricEnabled(context)
    }

    // Shared by the auto-start effect, the keypad's bio key and the large fingerprint button. It
    // does nothing when there is no FragmentActivity or biometrics are off, so in that case the
    // bio key stays visible but tapping it has no effect. On success it gives a long-press haptic
    // and calls onUnlock. The empty onError means a cancelled or failed scan just leaves the
    // overlay up, so the user can retry or type the PIN.
    val triggerBio = {
        if (activity != null && bioEnabled) {
            AppLockManager.authenticateWithBiometric(
                activity = activity,
                title = "ورود به خلوتگاه $companionName",
                subtitle = "اثر انگشتت را تایید کن",
                onSuccess = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onUnlock()
                },
                onError = { }
            )
        }
    }

    // هنگام ورود، اگر بایومتریک فعال داشت مستقیم اسکن رو صدا بزن!
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once per entry into composition, so the prompt opens by
        // itself only on first display and not on each recomposition caused by typing.
        if (bioEnabled) {
            if (activity != null) triggerBio()
        }
    }

    // The layout direction is forced to RTL whatever the device locale, and this also mirrors
    // every Row. Each keypad row is placed from the right, so "1", "4", "7" and the bio key sit on
    // the right edge, and the PIN dots fill from the right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MojColors.bg)
                // A pointer input makes the whole screen a hit target, so touches stop here and
                // never reach the app under the lock; the keypad above still gets them first.
                .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
                .statusBarsPadding()
                .navigationBarsPadding(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // نشان قفل حریم خصوصی
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .clip(CircleShape)
                        .background(MojColors.cardHigh)
                        .border(1.5.dp, MojColors.accent, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text("🔐", fontSize = 32.sp)
                }

                Spacer(Modifier.height(16.dp))
                Text(
                    text = "خلوتگاه با $companionName",
                    color = MojColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
                // The subtitle depends only on pinMode; without a stored PIN it asks only for a
                // fingerprint.
                Text(
                    text = if (pinMode) "رمز پین را وارد کنید یا از اثر انگشت استفاده کنید" else "اثر انگشتت را تایید کن",
                    color = MojColors.textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(24.dp))

                if (pinMode) {
                    // نمایشگر ۴ دایره پین
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The four dots mirror the entry length: dot i is filled when i <
                        // inputPin.length. After two digits, dots 0 and 1 take the accent colour
                        // and dots 2 and 3 stay empty. The digits themselves are never drawn.
                        for (i in 0..3) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .clip(CircleShape)
                                    .background(if (i < inputPin.length) MojColors.accent else MojColors.cardHigh)
                                    .border(1.2.dp, if (i < inputPin.length) MojColors.accent else MojColors.stroke, CircleShape)
                            )
                        }
                    }

                    // The error line shows only while errorMsg holds text, and any digit press or
                    // successful delete resets it to null. A delete pressed right after a wrong
                    // PIN leaves the message showing, because the buffer is already empty and the
                    // delete branch skips the reset.
                    if (!errorMsg.isNullOrBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(text = errorMsg ?: "", color = MojColors.danger, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    }

                    Spacer(Modifier.height(28.dp))

                    // کی‌پد زیبای شیک
                    val layout = listOf(
                        listOf("1", "2", "3"),
                        listOf("4", "5", "6"),
                        listOf("7", "8", "9"),
                        listOf("bio", "0", "del")
                    )

                    // Four rows of three 62 dp round keys, with the bottom row holding a biometric
                    // key and a delete key around the zero. Every key gives a light haptic tick
                    // before its action runs.
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        for (row in layout) {
                            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                                for (key in row) {
                                    Box(
                                        modifier = Modifier
                                            .size(62.dp)
                                            .clip(CircleShape)
                                            .background(MojColors.card)
                                            .border(1.dp, MojColors.stroke, CircleShape)
                                            .clickable {
                                                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                                // Delete removes the last digit only when there is
                                                // one; on an empty buffer it does nothing.
                                                when (key) {
                                                    "del" -> {
                                                        if (inputPin.isNotEmpty()) {
                                                            inputPin = inputPin.dropLast(1)
                                                            errorMsg = null
                                                        }
                                                    }
                                                    "bio" -> {
                                                        triggerBio()
                                                    }
                                                    else -> {
                                                        // Digits are ignored once four are held, but the
                                                        // check at four runs in the same click, so the
                                                        // buffer never stays full. For example, pressing
                                                        // "1", "2" and "3" builds "123", and the fourth
                                                        // press makes "1234" and starts verification at
                                                        // once.
                                                        if (inputPin.length < 4) {
                                                            inputPin += key
                                                            errorMsg = null
                                                            if (inputPin.length == 4) {
                                                                // A correct PIN records the unlock through
                                                                // markUnlocked before calling onUnlock, so the
                                                                // manager is updated before the caller reacts. A
                                                                // wrong PIN gets the same long-press haptic, sets
                                                                // the error and clears the buffer, so the next four
                                                                // digits start a fresh attempt.
                                                                if (AppLockManager.verifyPin(context, inputPin)) {
                                                                    AppLockManager.markUnlocked(context)
                                                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                                    onUnlock()
                                                                } else {
                                                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                                                    errorMsg = "رمز پین اشتباه است"
                                                                    inputPin = ""
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        when (key) {
                                            "del" -> Text(text = "⌫", color = MojColors.textPrimary, fontSize = 18.sp)
                                            "bio" -> Text(text = "👆", fontSize = 20.sp)
                                            else -> Text(text = key, color = MojColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // اگر پین هم ندارد، یک دکمه بزرگ اثر انگشت نمایش بده
                    if (bioEnabled) {
                        // Shown only in biometric-only mode (no PIN) with biometrics enabled;
                        // tapping reopens the prompt after a dismissed or failed scan.
                        Box(
                            modifier = Modifier
                                .size(100.dp)
                                .clip(CircleShape)
                                .background(MojColors.cardHigh)
                                .border(2.dp, MojColors.accent, CircleShape)
                                .clickable { triggerBio() },
                            contentAlignment = Alignment.Center
                        ) {
                            Text("👆", fontSize = 42.sp)
                        }
                        Spacer(Modifier.height(16.dp))
                        Text("لمس برای اسکن اثر انگشت", color = MojColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

// ───────────────────────────────────────────────────────────
// ⚙️ کارت تنظیمات فعال‌سازی قفل برنامه
// ───────────────────────────────────────────────────────────

@Composable
fun AppLockSettingCard() {
    // The card keeps its own copies of the stored flags, read once by remember. Each toggle
    // updates a copy and writes through AppLockManager, so the switches and storage stay in step
    // without being read again.
    val context = LocalContext.current
    // Reactive compose state
    var lockEnabled by remember { mutableStateOf(AppLockManager.isLockEnabled(context)) }
    var showSetPinDialog by remember { mutableStateOf(false) }

    // canBio only decides whether the biometric toggle is shown. It is read once, so enrolling a
    // fingerprint while the card is on screen changes nothing until the card enters composition
    // again.
    val canBio = remember { AppLockManager.canAuthenticateBiometric(context) }
    var bioEnabled by remember { mutableStateOf(AppLockManager.isBiometricEnabled(context)) }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(MojColors.card)
                .border(1.dp, MojColors.stroke, RoundedCornerShape(20.dp))
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // عنوان کارت
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title column all the width the Switch does not need,
                // keeping the Switch at the row's end even with long text.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "🔐 قفل ورود به خلوتگاه موج",
                        color = MojColors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = "محافظت از گفتگوها با اثر انگشت یا پین هنگام باز کردن برنامه",
                        color = MojColors.textSecondary,
                        fontSize = 11.sp
                    )
                }

                // Turning on without a stored PIN opens the PIN dialog and leaves lockEnabled
                // false, so the switch flips only once a PIN is saved. With a PIN already stored,
                // it enables the lock at once and keeps the current biometric choice. Turning off
                // calls disableLock and clears the local flag.
                Switch(
                    checked = lockEnabled,
                    onCheckedChange = { newVal ->
                        if (newVal) {
                            // فعال‌سازی قفل: اگر پین ندارد پنجره تعیین پین باز شود
                            if (!AppLockManager.hasPin(context)) {
                                showSetPinDialog = true
                            } else {
                                AppLockManager.setLock(context, true, biometric = bioEnabled)
                                lockEnabled = true
                            }
                        } else {
                            // غیرفعال‌سازی قفل
                            AppLockManager.disableLock(context)
                            lockEnabled = false
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MojColors.accent,
                        checkedTrackColor = MojColors.accent.copy(alpha = 0.35f),
                        uncheckedThumbColor = MojColors.textTertiary,
                        uncheckedTrackColor = MojColors.cardHigh
                    )
                )
            }

            // The biometric toggle and the change-PIN button exist only while the lock is on.
            if (lockEnabled) {
                HorizontalDivider(thickness = 0.8.dp, color = MojColors.stroke.copy(alpha = 0.5f))

                // فعال سازی بایومتریک
                if (canBio) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "👆 استفاده از اثر انگشت یا چهره", color = MojColors.textSecondary, fontSize = 12.sp)
                        // A change to the biometric toggle is saved immediately, passing the
                        // current lockEnabled together with the new biometric flag.
                        Switch(
                            checked = bioEnabled,
                            onCheckedChange = { newBio ->
                                bioEnabled = newBio
                                AppLockManager.setLock(context, lockEnabled, biometric = newBio)
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = MojColors.accent,
                                checkedTrackColor = MojColors.accent.copy(alpha = 0.35f)
                            )
                        )
                    }
                }

                // تغییر پین
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MojColors.cardHigh)
                        .border(1.dp, MojColors.stroke, RoundedCornerShape(12.dp))
                        .clickable {
                            // Setting a PIN and changing it use the same dialog; a new PIN is
                            // saved through the onPinSet path below.
                            showSetPinDialog = true
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "🔑 تغییر پین عددی ۴ رقمی", color = MojColors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }

    // دیالوگ تعیین و تغییر پین
    if (showSetPinDialog) {
        // onDismiss reads the stored lock flag again instead of assuming false. Cancelling a PIN
        // change therefore keeps the switch on, and cancelling a first-time enable leaves it off.
        // onPinSet stores the PIN with the lock on and the current biometric choice, marks the
        // switch on, closes the dialog and shows a short toast.
        SetPinDialog(
            onDismiss = {
                showSetPinDialog = false
                lockEnabled = AppLockManager.isLockEnabled(context)
            },
            onPinSet = { newPin ->
                AppLockManager.setLock(context, true, newPin, bioEnabled)
                lockEnabled = true
                showSetPinDialog = false
                Toast.makeText(context, "قفل ورود به برنامه با موفقیت فعال شد 🔐", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Asks for a new four-digit PIN twice and passes it on only when both entries match. It stores
 * nothing itself and stays open until the caller stops composing it, which AppLockSettingCard does
 * from both callbacks.
 */
@Composable
fun SetPinDialog(
    onDismiss: () -> Unit,
    onPinSet: (String) -> Unit
) {
    // This state is remembered inside the dialog, so each time the dialog opens both fields and
    // the error start empty.
    var inputPin1 by remember { mutableStateOf("") }
    var inputPin2 by remember { mutableStateOf("") }
    var validationError by remember { mutableStateOf<String?>(null) }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = {
                Text(text = "تعیین پین عددی ۴ رقمی", color = MojColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "یک پین ۴ رقمی برای مواقعی که اثر انگشت در دسترس نیست تعیین کنید:",
                        color = MojColors.textSecondary,
                        fontSize = 11.5.sp
                    )

                    if (!validationError.isNullOrBlank()) {
                        Text(text = validationError ?: "", color = MojColors.danger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }

                    // onValueChange drops any edit that would make the text longer than four
                    // characters, so pasting "12345" is rejected whole rather than cut to four.
                    // Each accepted edit clears the validation error.
                    OutlinedTextField(
                        value = inputPin1,
                        onValueChange = {
                            if (it.length <= 4) {
                                inputPin1 = it
                                validationError = null
                            }
                        },
                        label = { Text("پین ۴ رقمی", color = MojColors.textSecondary, fontSize = 12.sp) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // Uses the same four-character limit and error reset as the first field, so
                    // the two entries are always compared at equal maximum length.
                    OutlinedTextField(
                        value = inputPin2,
                        onValueChange = {
                            if (it.length <= 4) {
                                inputPin2 = it
                                validationError = null
                            }
                        },
                        label = { Text("تکرار پین", color = MojColors.textSecondary, fontSize = 12.sp) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (inputPin1.length != 4) {
                            // Length is checked before matching. "123" typed in both fields gives
                            // the length error, "1234" against "1243" gives the mismatch error,
                            // and only "1234" twice reaches onPinSet.
                            validationError = "پین باید دقیقاً ۴ رقم باشد"
                        } else if (inputPin1 != inputPin2) {
                            validationError = "تکرار پین با پین اصلی همخوانی ندارد"
                        } else {
                            onPinSet(inputPin1)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent)
                ) {
                    Text("ثبت پین قفلکاری", fontWeight = FontWeight.Medium)
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    // Cancel calls the same onDismiss as tapping outside or pressing back, so
                    // every way of leaving without saving runs the same caller logic.
                    Text("انصراف", color = MojColors.textSecondary)
                }
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = MojColors.card
        )
    }
}
