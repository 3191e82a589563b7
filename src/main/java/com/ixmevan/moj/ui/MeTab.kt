/*
 * Builds the Me tab: a profile area with settings entries, a theme bottom sheet, and a set of
 * account dialogs picked by one string held in dialog. Each account dialog is an AccountFormDialog
 * whose fields are bound to four shared text holders. Those holders, along with the error and
 * second-step note, are recreated whenever dialog changes. Confirming sets busy, calls a
 * ChatViewModel auth method, and its callback either closes the dialog with a toast or leaves an
 * error in it. Two flows, security question and phone, move to a second step by filling step2,
 * which also appears as a note above the fields.
 */
package com.ixmevan.moj.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.ui.MeScreenComposables as MeTexts

/** زبانهٔ «من»: نمایه، قفل، کیف، اعلان‌ها، پوسته و حساب */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MeTab(viewModel: ChatViewModel, onNav: (Int) -> Unit, onRoute: (MojRoute) -> Unit) {
    // Each flow is collected as Compose state, so a change from the view model recomposes the tab.
    val state by viewModel.uiState.collectAsState()
    val auth by viewModel.authStatus.collectAsState()
    val unread by viewModel.unreadNotificationCount.collectAsState()
    val walletMsg by viewModel.walletMsg.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    var showTheme by remember { mutableStateOf(false) }
    // null means no dialog is open; any other value picks a branch of the when below, and a value
    // with no branch shows nothing.
    val dialog = remember { mutableStateOf<String?>(null) }
    // While true, the open dialog's confirm button is disabled, blocking duplicate requests until
    // a callback clears it.
    val busy = remember { mutableStateOf(false) }
    // فیلدهای پنجرهٔ باز؛ با هر پنجرهٔ تازه خالی می‌شوند
    val f = remember(dialog.value) { List(4) { mutableStateOf("") } }
    // err and step2 are keyed on dialog too, so switching dialogs drops a stale error or second
    // step.
    var err by remember(dialog.value) { mutableStateOf<String?>(null) }
    var step2 by remember(dialog.value) { mutableStateOf<String?>(null) }
    // Not keyed on dialog, so the code set by registration survives the switch to the "saved"
    // dialog.
    var rescue by remember { mutableStateOf("") }
    fun toast(msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    // پاسخ هر درخواست: پنجره بسته و پیام نشان داده می‌شود، یا خطا در پنجره می‌ماند
    val done: (Boolean, String, String) -> Unit = { ok, e, okMsg ->
        busy.value = false
        if (ok) { dialog.value = null; toast(okMsg) } else err = e
    }

    // Auth status is refreshed once when the tab enters composition, which decides which account
    // entries show.
    LaunchedEffect(Unit) { viewModel.refreshAuthStatus() }
    // Keyed on the message: after the toast, clearWalletMsg sets it to null, and the rerun with
    // null does nothing.
    LaunchedEffect(walletMsg) {
        walletMsg?.let { toast(it); viewModel.clearWalletMsg() }
    }

    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(MojColors.bg, MojColors.bgSoft, MojColors.bg))),
    ) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Box(Modifier.weight(1f).padding(horizontal = 20.dp, vertical = 16.dp)) {
                ProfileTab(viewModel, state) {
                    Spacer(Modifier.height(8.dp))
                    AppLockSettingCard()
                    Spacer(Modifier.height(14.dp))
                    MeEntry(MojGlyph.Purse, "کیف قطره") { onRoute(MojRoute.Wallet) }
                    // A count of 0 passes an empty value, which MeEntry hides.
                    MeEntry(MojGlyph.Bell, "همهٔ اعلان‌ها", if (unread > 0) "$unread" else "") { onRoute(MojRoute.Notifications) }
                    MeEntry(MojGlyph.Moon, "پوسته و رنگ", ThemePresets.currentMode.title) { showTheme = true }
                    Spacer(Modifier.height(10.dp))
                    Text("حساب", Modifier.fillMaxWidth().padding(bottom = 8.dp), color = MojColors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // A registered user sees change-password with the username beside it.
                    // Otherwise the register entry is shown.
                    if (!auth.isRegistered) MeEntry(MojGlyph.User, "ساخت حساب با نام کاربری") { dialog.value = "register" }
                    else MeEntry(MojGlyph.Key, "تغییر رمز عبور", auth.username) { dialog.value = "password" }
                    // Hidden once a phone is linked.
                    if (!auth.hasPhone) MeEntry(MojGlyph.Chat, "اتصال شماره همراه") { dialog.value = "phone" }
                    MeEntry(MojGlyph.Key, "بازیابی با سوال امنیتی") { dialog.value = "question" }
                    MeEntry(MojGlyph.Key, "بازیابی با کد نجات") { dialog.value = "rescue" }
                    MeEntry(MojGlyph.Soul, "بازگردانی با کلید روح") { dialog.value = "soul" }
                    // Logout is offered only when there is a registration or a linked phone.
                    if (auth.isRegistered || auth.hasPhone) MeEntry(MojGlyph.Close, "خروج از حساب") { dialog.value = "logout" }
                }
            }
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp)) {
                MojBottomBar(2, onNav)
                Spacer(Modifier.height(12.dp))
            }
        }
    }

    if (showTheme) {
        ModalBottomSheet(
            onDismissRequest = { showTheme = false },
            containerColor = MojColors.bgSoft,
            dragHandle = { ThemePresetsDragHandle() },
        ) {
            Column(Modifier.padding(horizontal = 20.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("پوسته", color = MojColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip matching currentMode is drawn as selected, and tapping it hands the
                    // mode to setThemeMode.
                    ThemeMode.entries.forEach { mode ->
                        ThemeChip("${mode.icon} ${mode.title}", ThemePresets.currentMode == mode) {
                            ThemePresets.setThemeMode(mode, scope, context)
                        }
                    }
                }
                // The current preset gets an accent border and a check mark. Tapping one applies
                // it with the last known system dark flag.
                ThemePresets.list.forEach { preset ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MojColors.card)
                            .border(1.dp, if (ThemePresets.currentThemeId == preset.id) MojColors.accent else MojColors.stroke, RoundedCornerShape(14.dp))
                            .clickable { ThemePresets.applyTheme(preset, scope, ThemePresets.lastKnownSystemDark) }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A swatch with the preset's background as fill and a 5 dp ring in its
                        // accent colour.
                        Box(Modifier.size(22.dp).clip(CircleShape).background(preset.bgColor).border(5.dp, preset.accentColor, CircleShape))
                        Spacer(Modifier.width(10.dp))
                        Text(preset.name, Modifier.weight(1f), color = MojColors.textPrimary, fontSize = 13.sp)
                        if (ThemePresets.currentThemeId == preset.id) Text("✓", color = MojColors.accent)
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    when (dialog.value) {
        "register" -> AccountFormDialog(
            { Text("ساخت حساب ماندگار", fontWeight = FontWeight.Bold, color = MojColors.textPrimary) },
            listOf(MeTexts.usernameLabel to f[0], label("رمز عبور (حداقل ۴ نویسه)") to f[1],
                label("سوال امنیتی") to f[2], MeTexts.securityAnswerLabel to f[3]),
            "ثبت", err, busy.value, { dialog.value = null }, masked = setOf(1),
        ) {
            // Registration has its own callback instead of done, because on success it opens the
            // "saved" dialog rather than closing everything.
            busy.value = true
            viewModel.authRegister(f[0].value.trim(), f[1].value, f[2].value.trim(), f[3].value.trim()) { ok, e, code ->
                busy.value = false
                // Switching to "saved" resets f, err and step2, but rescue keeps the code for
                // display.
                if (ok) { rescue = code; dialog.value = "saved" } else err = e
            }
        }
        "saved" -> AlertDialog(
            onDismissRequest = {},
            title = MeTexts.companionSavedTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("کد نجات تو — اگر رمز را فراموش کنی تنها راه بازگشت است:", color = MojColors.textSecondary, fontSize = 12.sp)
                    // The dismiss request above does nothing, so the only way out is the button,
                    // which copies this code and closes the dialog.
                    Text(rescue, color = MojColors.accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            },
            confirmButton = {
                Button(
                    onClick = { clipboard.setText(AnnotatedString(rescue)); dialog.value = null },
                    colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent),
                    content = MeTexts.copyRecoveryCodeButton,
                )
            },
            containerColor = MojColors.card,
        )
        "password" -> AccountFormDialog(
            MeTexts.changePasswordTitle,
            listOf(MeTexts.currentPasswordLabel to f[0], MeTexts.changePasswordNewPasswordLabel to f[1], MeTexts.repeatNewPasswordLabel to f[2]),
            "تغییر رمز", err, busy.value, { dialog.value = null }, MeTexts.changePasswordCancel, masked = setOf(0, 1, 2),
        ) {
            // The mismatch is caught locally and no request is sent. busy is never set on this
            // path, so the button stays enabled.
            if (f[1].value != f[2].value) err = "تکرار رمز جدید یکسان نیست"
            else {
                busy.value = true
                viewModel.authChangePassword(f[0].value, f[1].value) { ok, e -> done(ok, e, "رمز عبور تغییر کرد ✓") }
            }
        }
        "question" -> AccountFormDialog(
            MeTexts.forgotPinTitle,
            if (step2 == null) listOf(MeTexts.usernameLabel to f[0])
            else listOf(MeTexts.usernameLabel to f[0], MeTexts.securityAnswerLabel to f[1], MeTexts.forgotPinNewPasswordLabel to f[2]),
            if (step2 == null) "ادامه" else "تغییر رمز", err, busy.value, { dialog.value = null }, note = step2, masked = setOf(2),
        ) {
            // busy is set for both steps. Step one's callback clears it itself, while step two
            // goes through done.
            busy.value = true
            if (step2 == null) viewModel.authRecoverQuestionInfo(f[0].value.trim()) { ok, q ->
                busy.value = false
                // On success, q is the question text, which becomes step2, shows as the note, and
                // grows the form to three fields. On failure the same string is shown as the
                // error.
                if (ok) step2 = q else err = q
            } else viewModel.authRecoverQuestionReset(f[0].value.trim(), f[1].value.trim(), f[2].value) { ok, e ->
                done(ok, e, "رمز تازه ثبت شد ✓")
            }
        }
        "rescue" -> AccountFormDialog(
            { Text("بازیابی با کد نجات", fontWeight = FontWeight.Bold, color = MojColors.textPrimary) },
            listOf(MeTexts.usernameLabel to f[0], label("کد نجات") to f[1], MeTexts.forgotPinNewPasswordLabel to f[2]),
            "بازیابی", err, busy.value, { dialog.value = null }, masked = setOf(2),
        ) {
            busy.value = true
            // The rescue code and username are trimmed, but the new password is sent exactly as
            // typed.
            viewModel.authRecoverRescueReset(f[0].value.trim(), f[1].value.trim(), f[2].value) { ok, e -> done(ok, e, "رمز تازه ثبت شد ✓") }
        }
        "phone" -> AccountFormDialog(
            { Text("اتصال شماره همراه", fontWeight = FontWeight.Bold, color = MojColors.textPrimary) },
            if (step2 == null) listOf(label("شماره همراه") to f[0])
            else listOf(label("شماره همراه") to f[0], label("کد تایید ۴ رقمی") to f[1]),
            if (step2 == null) "دریافت کد تایید" else "تایید", err, busy.value, { dialog.value = null }, note = step2,
        ) {
            // In step one the form has only the number. After the code is sent, step2 holds the
            // server message and a code field is added.
            busy.value = true
            if (step2 == null) viewModel.sendOtp(f[0].value.trim()) { ok, msg, _ ->
                busy.value = false
                // A blank success message is replaced by a fixed notice, so step2 is never empty
                // and the flow still advances.
                if (ok) step2 = msg.ifBlank { "کد تایید پیامک شد" } else err = msg
            } else viewModel.verifyOtp(
                f[0].value.trim(), f[1].value.trim(),
                onResult = VerifyOtpResultHandler(viewModel, context, { err = it }, dialog, busy),
            )
        }
        "soul" -> AccountFormDialog(
            { Text("بازگردانی با کلید روح", fontWeight = FontWeight.Bold, color = MojColors.textPrimary) },
            listOf(label("کلید روح") to f[0]),
            "بازگردانی", err, busy.value, { dialog.value = null },
        ) {
            busy.value = true
            // The callback reports only success, so every failure shows the same fixed message.
            viewModel.recoverWithSoulKey(f[0].value) { ok -> done(ok, "کلید روح پیدا نشد", "همدمت برگشت ✨") }
        }
        "logout" -> AlertDialog(
            onDismissRequest = { dialog.value = null },
            title = MeTexts.logoutTitle,
            text = MeTexts.logoutMessage,
            confirmButton = {
                Button(
                    onClick = { dialog.value = null; viewModel.authLogout() },
                    colors = ButtonDefaults.buttonColors(containerColor = MojColors.danger),
                    content = MeTexts.logoutConfirm,
                )
            },
            dismissButton = { TextButton(onClick = { dialog.value = null }, content = MeTexts.logoutCancel) },
            containerColor = MojColors.card,
        )
    }
}

/** پاسخ تایید کد پیامکی در اتصال شماره همراه (VerifyOtpResultHandler) */
internal fun handleAccountAction(
    model: ChatViewModel,
    context: Context,
    onError: (String) -> Unit,
    dialog: MutableState<String?>,
    busy: MutableState<Boolean>,
    isSuccess: Boolean,
    error: String,
    isNewUser: Boolean,
) {
    // busy is cleared on both outcomes so the form becomes usable again.
    busy.value = false
    if (isSuccess) {
        dialog.value = null
        // Refreshing auth status updates hasPhone, which hides the phone-link entry and shows
        // logout.
        model.refreshAuthStatus()
        // isNewUser picks between the linked-to-this-companion message and the
        // returned-to-previous-account message.
        Toast.makeText(context, if (isNewUser) "شماره همراه به همدمت وصل شد ✨" else "به حساب قبلی‌ات برگشتی ✨", Toast.LENGTH_SHORT).show()
    } else {
        onError(error)
    }
}

/**
 * Bare Text with default styling, unlike the MeTexts labels, which set colour and size.
 */
private fun label(text: String): @Composable () -> Unit = { Text(text) }

@Composable
private fun AccountFormDialog(
    title: @Composable () -> Unit,
    fields: List<Pair<@Composable () -> Unit, MutableState<String>>>,
    confirm: String,
    error: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    cancel: @Composable RowScope.() -> Unit = MeTexts.forgotPinCancel,
    note: String? = null,
    masked: Set<Int> = emptySet(),
    onConfirm: () -> Unit,
) {
    // The note is drawn above the fields and the error below them. Confirm is disabled while busy,
    // but cancel and outside dismissal always call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                note?.let { Text(it, color = MojColors.textSecondary, fontSize = 12.sp) }
                // i is the position in fields, so masked refers to positions. For example, the
                // question form masks 2, which exists only in its three-field second step.
                fields.forEachIndexed { i, (label, value) ->
                    OutlinedTextField(
                        value.value, { value.value = it },
                        Modifier.fillMaxWidth(),
                        label = label,
                        singleLine = true,
                        visualTransformation = if (i in masked) PasswordVisualTransformation() else VisualTransformation.None,
                        colors = mojOutlinedTextFieldColors(),
                    )
                }
                error?.let { Text(it, color = MojColors.danger, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        },
        confirmButton = {
            Button(onClick = onConfirm, enabled = !busy, colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent)) {
                Text(confirm, color = MojColors.onAccent, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancel) },
        containerColor = MojColors.card,
    )
}

/**
 * One row per setting: icon, title taking the remaining width, an optional value, and a trailing
 * chevron. The whole row is clickable.
 */
@Composable
private fun MeEntry(glyph: MojGlyph, title: String, value: String = "", onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(MojColors.bgSoft)
            .border(1.dp, MojColors.cardHigh, RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MojIcon(glyph, size = 16.dp, color = MojColors.accent)
        Spacer(Modifier.width(10.dp))
        Text(title, Modifier.weight(1f), color = MojColors.textPrimary, fontSize = 12.5.sp)
        // Blank values, such as an unread count of zero, are left out entirely.
        if (value.isNotBlank()) Text(value, color = MojColors.textTertiary, fontSize = 11.sp)
        Text(" ‹", color = MojColors.textTertiary, fontSize = 16.sp)
    }
}

@Composable
private fun ThemeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected chip takes the pill colour for both its fill and its border; the others use
    // card fill with a stroke border.
    Box(
        Modifier.clip(RoundedCornerShape(14.dp)).background(if (selected) MojColors.pill else MojColors.card)
            .border(1.dp, if (selected) MojColors.pill else MojColors.stroke, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 13.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) MojColors.pillText else MojColors.textSecondary, fontSize = 11.5.sp)
    }
}
