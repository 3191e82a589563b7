/*
 * Renders the profile screen for the companion: avatar, name and tagline editing, install
 * identifier, account recovery codes, optional phone number, stats, settings switches and a
 * data-deletion entry. The screen reads from the passed ChatUiState and from flows on
 * ChatViewModel, and sends every change back through view model calls, apart from two switches
 * that persist only to local SharedPreferences. Dialogs and popups are driven by remembered
 * boolean flags that the composable sets on taps and clears on dismiss or confirm. On first
 * composition it asks the view model to load account, state and discover data.
 */
package com.ixmevan.moj.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ixmevan.moj.data.ChatUiState
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.MojApi

/**
 * Callers may append their own settings rows through extra, which runs inside the scrolling column
 * right after the built-in switches, so it can use ColumnScope modifiers such as weight.
 */
@Composable
fun ProfileTab(
    viewModel: ChatViewModel,
    state: ChatUiState,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    val companion = state.companion
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Uses a private preferences file remembered once per composition, read for the sound-effect
    // and notification flags and written on each toggle of them.
    val prefs = remember { context.getSharedPreferences("moj_prefs", Context.MODE_PRIVATE) }

    var showSettings by remember { mutableStateOf(false) }
    // Keyed on the server name, so a new companion name replaces any unsaved draft text; the same
    // holds for the tagline draft below.
    var nameDraft by remember(companion.name) { mutableStateOf(companion.name) }
    var taglineDraft by remember(companion.tagline) { mutableStateOf(companion.tagline) }
    // Both local flags default to true when the key has never been written.
    var sfxEnabled by remember { mutableStateOf(prefs.getBoolean("sfx", true)) }
    var notifEnabled by remember { mutableStateOf(prefs.getBoolean("notif", true)) }
    var codeCopied by remember { mutableStateOf(false) }

    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showSessionEditor by remember { mutableStateOf(false) }
    var resumeCode by remember { mutableStateOf("") }
    // accountStatus and generatedCode come from view model flows, so claimAccount, recoverAccount
    // and hideRecoveryCode calls change what this screen shows on the next emission.
    val accountStatus by viewModel.accountLinked.collectAsState()
    val generatedCode by viewModel.recoveryCode.collectAsState()

    // ─── Interactive stat popups ───
    var showBondDetail by remember { mutableStateOf(false) }
    var showMemoriesDetail by remember { mutableStateOf(false) }
    var showLevelDetail by remember { mutableStateOf(false) }
    // تعداد دقیق‌تر از هر دو منبع
    val totalMemories = maxOf(companion.memoriesCount, state.soulNodes.size)

    // Keyed on Unit, so these three loads run once when the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadAccount()
        viewModel.loadState()
        viewModel.refreshDiscoverData()
    }

    // Computed once with no remember key, so it keeps the value from the first composition even if
    // MojApi.sessionId changes while the tab stays on screen.
    val shortId = remember {
        // کد از session-id ساخته می‌شه
        val raw = MojApi.sessionId.replace("-", "").take(8).uppercase()
        // Strips dashes, keeps the first 8 characters and uppercases them, for example
        // "ab12-cd34-ef" gives "AB12CD34"; if fewer than 6 characters remain, a fixed fallback
        // code is shown instead.
        if (raw.length >= 6) raw else "MOJ00001"
    }

    val phoneAuth by viewModel.authStatus.collectAsState()

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Avatar
        Box(
            Modifier
                .size(96.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(MojColors.accentDeep, MojColors.card)))
                .border(2.dp, MojColors.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            val avatarUrl = companion.fullAvatarUrl
            // A null or blank URL falls back to the first character of the name, which is empty
            // text when the name is empty.
            if (!avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = companion.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Text(companion.name.take(1), color = MojColors.accent, fontSize = 36.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(10.dp))
        Text(companion.name, color = MojColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(companion.tagline, color = MojColors.textSecondary, fontSize = 12.sp)
        // Tapping this label toggles the inline editor open and closed.
        Text(
            if (showSettings) "بستن ویرایش" else "ویرایش نام و شعار",
            Modifier.clickable { showSettings = !showSettings }.padding(4.dp),
            color = MojColors.accent,
            fontSize = 11.sp,
        )
        if (showSettings) {
            MojField(nameDraft, { nameDraft = it }, "نام")
            Spacer(Modifier.height(6.dp))
            MojField(taglineDraft, { taglineDraft = it }, "شعار")
            Spacer(Modifier.height(6.dp))
            // Closes the editor before saving, and trims both drafts so leading or trailing spaces
            // never reach saveProfile.
            PillButton("ذخیره", {
                showSettings = false
                viewModel.saveProfile(nameDraft.trim(), taglineDraft.trim())
            })
        }
        Spacer(Modifier.height(6.dp))
        // Shows the level only after onboarding, otherwise a waiting message.
        Text(
            if (companion.isOnboarded) "بیدار شده • سطح ${companion.level}" else "در انتظار بیداری",
            color = MojColors.textTertiary,
            fontSize = 10.5.sp,
        )

        Spacer(Modifier.height(14.dp))

        // Session ID Display
        Surface(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Copies the short identifier, not the full session id, and switches the label
                    // to a copied confirmation.
                    clipboard.setText(AnnotatedString(shortId))
                    codeCopied = true
                },
            shape = RoundedCornerShape(12.dp),
            color = MojColors.bgSoft,
            border = BorderStroke(1.dp, MojColors.cardHigh),
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 11.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("شناسه\u0654 تو", color = MojColors.textSecondary, fontSize = 11.sp)
                Text(
                    if (codeCopied) "کپی شد ✓" else shortId,
                    color = MojColors.accent,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // کد بازیابی حساب: گرفتن کد، یا ادامه با کد یک حساب دیگر
        Spacer(Modifier.height(8.dp))
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MojColors.bgSoft,
            border = BorderStroke(1.dp, MojColors.cardHigh),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 11.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Comparing with true treats both false and null as not yet linked, so the
                    // claim tap stays enabled in either case and is disabled only once the account
                    // is linked.
                    Text(
                        if (accountStatus == true) "حساب ماندگار است ✓" else "گرفتن کد بازیابی",
                        Modifier.clickable(enabled = accountStatus != true) { viewModel.claimAccount() },
                        color = MojColors.accent, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "ادامه با کد",
                        Modifier.clickable { showSessionEditor = true },
                        color = MojColors.textSecondary, fontSize = 11.5.sp,
                    )
                }
                // The code block exists only while the view model holds a generated code.
                generatedCode?.let { code ->
                    Spacer(Modifier.height(8.dp))
                    // The displayed text is the grouped form from formatCode, but the tap copies
                    // the raw code and then asks the view model to hide it, so the block
                    // disappears after one copy.
                    Text(
                        formatCode(code),
                        Modifier.clickable {
                            clipboard.setText(AnnotatedString(code))
                            viewModel.hideRecoveryCode()
                        },
                        color = MojColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    )
                    Text("برای کپی و بستن لمس کن؛ این کد را نگه دار", color = MojColors.textTertiary, fontSize = 10.sp)
                }
            }
        }
        // The entered code is trimmed before recoverAccount; resumeCode is not cleared, so
        // reopening the dialog shows the last text typed.
        if (showSessionEditor) {
            AlertDialog(
                onDismissRequest = { showSessionEditor = false },
                title = { Text("ادامه با کد بازیابی", fontWeight = FontWeight.Bold) },
                text = { MojField(resumeCode, { resumeCode = it }, "کد بازیابی") },
                confirmButton = {
                    TextButton(onClick = {
                        showSessionEditor = false
                        viewModel.recoverAccount(resumeCode.trim())
                    }) { Text("ادامه", color = MojColors.accent, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    TextButton(onClick = { showSessionEditor = false }) { Text("انصراف") }
                },
                containerColor = MojColors.bgSoft,
            )
        }

        // فقط در صورتی که user شماره تلفن ثبت کرده باشد نشان می‌دهیم
        if (phoneAuth.hasPhone && phoneAuth.phoneNumber.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MojColors.bgSoft,
                border = BorderStroke(1.dp, MojColors.cardHigh),
            ) {
                Row(
                    Modifier.padding(horizontal = 14.dp, vertical = 11.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shown only when the auth status reports a phone and the number is non-blank,
                    // so a flag without a number hides the row.
                    Text("شماره همراه ثبت‌شده", color = MojColors.textSecondary, fontSize = 11.sp)
                    Text(
                        phoneAuth.phoneNumber,
                        color = Color(0xFF10B981),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // آمار — هر کارت کلیکی
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each box has weight 1, so the three stats split the row width equally; each tap only
            // raises its popup flag.
            StatBox("پیوند", "${companion.bondScore}%", Modifier.weight(1f)) {
                showBondDetail = true
            }
            StatBox("یادگاری", "$totalMemories", Modifier.weight(1f)) {
                showMemoriesDetail = true
            }
            StatBox("سطح", "${companion.level}", Modifier.weight(1f)) {
                showLevelDetail = true
            }
        }

        Spacer(Modifier.height(14.dp))

        // Settings
        SectionTitle("تنظیمات")
        val autoVoice = state.autoVoice
        // Auto voice lives in ChatUiState and is flipped by the view model, unlike the two
        // switches below which are kept on this screen.
        SettingSwitch("صدای پاسخ خودکار", autoVoice) { viewModel.toggleAutoVoice() }
        SettingSwitch("جلوه‌های صوتی", sfxEnabled) {
            // Flips the remembered value first and then writes that new value; apply queues the
            // write asynchronously, so the switch updates immediately.
            sfxEnabled = !sfxEnabled
            prefs.edit().putBoolean("sfx", sfxEnabled).apply()
        }
        SettingSwitch("اعلان‌ها", notifEnabled) {
            notifEnabled = !notifEnabled
            prefs.edit().putBoolean("notif", notifEnabled).apply()
        }
        extra()

        Spacer(Modifier.height(18.dp))

        // Danger zone — delete account
        SectionTitle("خطر")
        // Tapping the card only opens the confirmation dialog; deletion happens solely from its
        // confirm button.
        Surface(
            Modifier
                .fillMaxWidth()
                .clickable { showDeleteConfirm = true },
            shape = RoundedCornerShape(14.dp),
            color = MojColors.card,
            border = BorderStroke(1.dp, MojColors.accentDeep),
        ) {
            Row(
                Modifier.padding(14.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("حذف کامل اطلاعات", color = MojColors.danger, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "حافظه، پیوند و گفتگوهای همین شناسهٔ نصب — از روی سرور پاک می‌شه",
                        color = MojColors.textTertiary,
                        fontSize = 10.sp,
                    )
                }
                Text("‹", color = MojColors.danger, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        if (showDeleteConfirm) {
            // Confirm hides the dialog and then calls deleteMyData; dismissing or cancelling just
            // clears the flag.
            AlertDialog(
                onDismissRequest = { showDeleteConfirm = false },
                title = { Text("حذف همهٔ اطلاعات؟", fontWeight = FontWeight.Bold) },
                text = {
                    Text(
                        "مژ برای یاد گرفتن از مکالمات، یک حافظهٔ بلندمدت روی سرور می‌سازه. " +
                        "با این کار حافظه، پیوند و همهٔ گفتگوهای این شناسهٔ نصب به‌طور دائم پاک می‌شن. برگشت‌ناپذیره."
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        showDeleteConfirm = false
                        viewModel.deleteMyData()
                    }) { Text("پاک کن", color = MojColors.danger, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteConfirm = false }) { Text("انصراف") }
                },
                containerColor = MojColors.bgSoft,
            )
        }

        // جزئیات پیوند
        if (showBondDetail) {
            // The three detail popups below are rendered at the end of the column and each clears
            // its own flag through onDismiss.
            BondDetailDialog(
                score = companion.bondScore,
                companionName = companion.name,
                onDismiss = { showBondDetail = false },
            )
        }

        // جزئیات یادگاری (لیست حافظه‌ها)
        if (showMemoriesDetail) {
            // Unlike the other two popups, this one receives the view model and full state rather
            // than single values.
            MemoriesDetailSheet(
                viewModel = viewModel,
                state = state,
                companionName = companion.name,
                onDismiss = { showMemoriesDetail = false },
            )
        }

        // جزئیات سطح
        if (showLevelDetail) {
            LevelDetailDialog(
                level = companion.level,
                bondScore = companion.bondScore,
                onDismiss = { showLevelDetail = false },
            )
        }

        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Shared heading for the settings and danger sections, left at full width with space beneath.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        color = MojColors.textSecondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The whole card is clickable and forwards to onClick, whose default does nothing; the value is
 * drawn above the title.
 */
@Composable
private fun StatBox(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(14.dp),
        color = MojColors.bgSoft,
        border = BorderStroke(1.dp, MojColors.cardHigh),
    ) {
        Column(
            Modifier
                .padding(vertical = 12.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(value, color = MojColors.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(title, color = MojColors.textTertiary, fontSize = 10.sp, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Tapping the row or the switch itself both call onToggle, and the new checked value from Switch
 * is ignored, so each caller must flip its own state; the shown state always comes from checked.
 */
@Composable
private fun SettingSwitch(title: String, checked: Boolean, onToggle: () -> Unit) {
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .clickable { onToggle() },
        shape = RoundedCornerShape(12.dp),
        color = MojColors.bgSoft,
        border = BorderStroke(1.dp, MojColors.cardHigh),
    ) {
        Row(
            Modifier
                .padding(horizontal = 14.dp, vertical = 6.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = MojColors.textPrimary, fontSize = 12.5.sp)
            Switch(
                checked = checked,
                onCheckedChange = { onToggle() },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = MojColors.accent,
                    checkedTrackColor = MojColors.accentDeep,
                    uncheckedThumbColor = MojColors.textTertiary,
                    uncheckedTrackColor = MojColors.card,
                ),
            )
        }
    }
}

/**
 * Uppercases, drops every non letter or digit character, then joins groups of four with dashes,
 * for example "ab12-cd34ef" gives "AB12-CD34-EF"; a trailing group can be shorter and empty input
 * returns an empty string.
 */
private fun formatCode(raw: String): String {
    val clean = raw.uppercase().filter { it.isLetterOrDigit() }
    return clean.chunked(4).joinToString("-")
}
