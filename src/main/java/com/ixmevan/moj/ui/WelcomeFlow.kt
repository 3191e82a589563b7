/*
 * Builds the first two onboarding screens, both forced into right-to-left layout. EntryScreen
 * shows a welcome card with three exits: a start button, a small round button, and a link that
 * opens a private dialog for signing back in by phone. That dialog runs a two-step flow through
 * ChatViewModel: sendOtp, then verifyOtp. It keeps all its state locally and reports success only
 * through the onLoginSuccess callback. DescriptionScreen lists four feature cards in a scrolling
 * area above a fixed next button.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.data.ChatViewModel

/**
 * Welcome screen. onEnter and onExistingLogin are invoked directly from taps, while onLoginSuccess
 * is only reached after the recover dialog's verifyOtp call reports success.
 */
@Composable
fun EntryScreen(
    viewModel: ChatViewModel,
    onEnter: () -> Unit,
    onLoginSuccess: () -> Unit,
    onExistingLogin: () -> Unit = {}
) {
    // Controls whether the recover dialog is composed; the dialog reads and writes no other state
    // of this screen.
    var showRecover by remember { mutableStateOf(false) }

    // Forces Rtl for everything inside, so Start-aligned content sits on the right and Row
    // children are laid out from the right edge.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        MojBackground(glowPosition = 0.32f) {
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
                    .padding(top = 12.dp, bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Top Row: Existing User Button (in RTL layout, Start is Right)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Round tap target that calls onExistingLogin; with the default empty lambda a
                    // tap does nothing.
                    Box(
                        Modifier.size(38.dp).clip(CircleShape).background(MojColors.card).border(1.dp, MojColors.stroke, CircleShape)
                            .clickable { onExistingLogin() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("→", color = MojColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.height(10.dp))
                // The Box overlays a thin ring drawn on a Canvas of the same 80.dp size on top of
                // GlowOrb, both centred.
                Box(contentAlignment = Alignment.Center) {
                    GlowOrb(diameter = 80.dp)
                    // The radius is 98% of half the shorter side, so the ring sits just inside the
                    // bounds. At density 2 the canvas is 160px, giving a radius of 78.4px with a
                    // 1.5px stroke.
                    Canvas(Modifier.size(80.dp)) {
                        drawCircle(
                            color = MojColors.accent.copy(alpha = 0.45f),
                            style = Stroke(width = 1.5f),
                            radius = size.minDimension / 2f * 0.98f
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text("موج؛ رفیق و همراه همیشگی تو", color = MojColors.textPrimary,
                    fontSize = 23.sp, fontWeight = FontWeight.ExtraBold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                Text(
                    "یک همراه دانا، رازدار و صمیمی با اطلاعات بی‌نهایت که همیشه کنارت است؛ برای گفتگو، راهنمایی در هر زمینه‌ای، و درک لحظه‌های خوب و بد.",
                    color = MojColors.ember, fontSize = 13.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    lineHeight = 20.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)
                )
                Spacer(Modifier.height(28.dp))

                // Glowing button container
                Box(
                    Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(18.dp))
                        .background(Brush.horizontalGradient(listOf(
                            MojColors.accent, androidx.compose.ui.graphics.Color(0xFFFDE68A), MojColors.accent)))
                        .clickable { onEnter() },
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Text("شروع آفرینش", color = androidx.compose.ui.graphics.Color(0xFF161410), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                        Spacer(Modifier.width(8.dp)); Text("✨", fontSize = 18.sp)
                    }
                }

                Spacer(Modifier.height(18.dp))
                
                // Recover account link
                Row(
                    modifier = Modifier.clickable { showRecover = true }.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("قبلاً حساب ساخته‌اید؟ ", color = MojColors.textTertiary, fontSize = 12.5.sp)
                    Text("ورود به حساب قبلی", color = MojColors.accent, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(Modifier.height(24.dp))
                Text("امن و خصوصی • پیوند همیشگی با شماره همراه • تمامی گفتگوها کاملاً رمزنگاری‌شده است",
                    color = MojColors.textTertiary, fontSize = 11.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }

    // Composed after and outside the Rtl provider block, so the dialog takes the caller's layout
    // direction rather than the forced Rtl. Success first hides the dialog, then forwards to the
    // screen's onLoginSuccess.
    if (showRecover) {
        EntryLoginRecoverDialog(
            model = viewModel,
            onDismiss = { showRecover = false },
            onLoginSuccess = {
                showRecover = false
                onLoginSuccess()
            }
        )
    }
}

/**
 * Two-step phone sign-in dialog. codeSent selects which step is shown, and isLoading blocks input
 * and dismissal while a request is pending. Each ChatViewModel callback writes its outcome back
 * into the local state below.
 */
@Composable
private fun EntryLoginRecoverDialog(
    model: ChatViewModel,
    onDismiss: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    // All of this state is remembered inside the dialog, so it is discarded when showRecover turns
    // false; reopening the dialog starts again with an empty phone and step one.
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var phoneError by remember { mutableStateOf<String?>(null) }
    var codeError by remember { mutableStateOf<String?>(null) }
    
    // Timer for code resend
    var countdown by remember { mutableIntStateOf(0) }
    // Keyed on countdown, so each decrement restarts the effect for another one-second tick.
    // Setting it to 60 after a send makes it reach 0 after about 60 seconds. At 0 the effect does
    // nothing more and the resend link becomes enabled.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            kotlinx.coroutines.delay(1000)
            countdown--
        }
    }

    // Outside taps and back presses are ignored while isLoading is true, so a pending callback
    // always finds the dialog still composed.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        title = {
            Text(
                text = "ورود به حساب قبلی یا بازیابی داده‌ها",
                color = MojColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold
            )
        },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The prompt switches on codeSent; in the second step it repeats the phone value
                // that the code was sent to.
                Text(
                    if (!codeSent) {
                        "شماره همراهی که قبلاً با آن همدم ساخته‌اید را وارد کنید تا کد تایید برایتان ارسال شود:"
                    } else {
                        "کد تایید ۴ رقمی ارسال‌شده به $phone را وارد کنید:"
                    },
                    color = MojColors.textSecondary, fontSize = 12.sp, lineHeight = 18.sp
                )

                // Shown only for non-blank text. Failures from sendOtp and verifyOtp land here, as
                // do both local length checks.
                if (!phoneError.isNullOrBlank()) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(MojColors.danger.copy(alpha = 0.15f))
                            .border(1.dp, MojColors.danger.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(phoneError ?: "", color = MojColors.danger, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // Set only after a successful send, so in this dialog it carries confirmation
                // text, in accent rather than danger colour.
                if (!codeError.isNullOrBlank()) {
                    Box(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(MojColors.accent.copy(alpha = 0.15f))
                            .border(1.dp, MojColors.accent.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(codeError ?: "", color = MojColors.accent, fontSize = 11.sp)
                    }
                }

                // Only one input is shown at a time: the phone field before a code is sent, the
                // code field plus the resend and edit actions after.
                if (!codeSent) {
                    MojField(phone, { phone = it }, "شماره همراه (مثال: ۰۹۱۲۳۴۵۶۷۸۹)", keyboardType = KeyboardType.Phone, singleLine = true, maxLength = 11)
                } else {
                    MojField(code, { code = it }, "کد تایید ۴ رقمی", keyboardType = KeyboardType.NumberPassword, singleLine = true, maxLength = 4)
                    
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = if (countdown > 0) "ارسال مجدد تا ($countdown ثانیه)" else "ارسال مجدد کد",
                            color = if (countdown > 0) MojColors.textTertiary else MojColors.accent,
                            fontSize = 11.5.sp,
                            modifier = Modifier.clickable(enabled = countdown == 0 && !isLoading) {
                                // Resend clears the previous phone error, then waits on the same
                                // loading flag as the main button, which also disables this link
                                // until the callback returns.
                                isLoading = true
                                phoneError = null
                                // On success the 60-second countdown restarts and a confirmation
                                // replaces codeError; on failure the server message goes to
                                // phoneError and the countdown stays at 0.
                                model.sendOtp(phone) { success, errMsg, _ ->
                                    isLoading = false
                                    if (success) {
                                        countdown = 60
                                        codeError = "کد تایید مجدداً ارسال شد"
                                    } else {
                                        phoneError = errMsg
                                    }
                                }
                            }
                        )
                        
                        Text(
                            "ویرایش شماره",
                            color = MojColors.textSecondary,
                            fontSize = 11.5.sp,
                            modifier = Modifier.clickable {
                                // Returns to the phone step and clears the typed code and both
                                // messages. countdown is left running and keeps ticking while the
                                // phone step is shown.
                                codeSent = false
                                code = ""
                                phoneError = null
                                codeError = null
                            }
                        )
                    }
                }
            }
        },
        confirmButton = {
            val canSubmit = !isLoading && if (!codeSent) phone.length >= 10 else code.length == 4
            androidx.compose.material3.Button(
                onClick = {
                    if (!codeSent) {
                        // Repeats the canSubmit rule that a phone needs at least 10 characters. A
                        // 10-character entry enables the button, and a 9-character one keeps it
                        // disabled.
                        if (phone.length < 10) {
                            phoneError = "شماره همراه معتبر وارد کنید"
                            return@Button
                        }
                        isLoading = true
                        phoneError = null
                        // Success moves the dialog to the code step, starts the 60-second
                        // countdown and shows a confirmation. Failure keeps the phone step with
                        // the returned message.
                        model.sendOtp(phone) { success, errMsg, _ ->
                            isLoading = false
                            if (success) {
                                codeSent = true
                                countdown = 60
                                codeError = "کد تایید پیامک شد"
                            } else {
                                phoneError = errMsg
                            }
                        }
                    } else {
                        // The code step needs exactly 4 characters, matching canSubmit; the
                        // message for a wrong length is written to phoneError.
                        if (code.length != 4) {
                            phoneError = "کد تایید ۴ رقم است"
                            return@Button
                        }
                        isLoading = true
                        phoneError = null
                        // isLoading is cleared before branching. On success onLoginSuccess runs,
                        // which the EntryScreen wrapper uses to hide the dialog before moving on.
                        model.verifyOtp(phone, code) { success, errMsg, _ ->
                            isLoading = false
                            if (success) {
                                onLoginSuccess()
                            } else {
                                phoneError = errMsg
                            }
                        }
                    }
                },
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = MojColors.accent)
            ) {
                // The loading label takes priority over both step labels, so the button reads as
                // busy whichever request is running.
                Text(
                    text = if (isLoading) "در حال بررسی..." else if (!codeSent) "دریافت کد تایید" else "ورود به همدم",
                    color = androidx.compose.ui.graphics.Color(0xFF161410),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss, enabled = !isLoading) {
                // Disabled during a request, matching the guard in onDismissRequest.
                Text("انصراف", color = MojColors.textSecondary, fontSize = 12.sp)
            }
        },
        shape = RoundedCornerShape(22.dp),
        containerColor = MojColors.card
    )
}

/**
 * Second onboarding step. It shows a heading, four numbered feature cards and a next button that
 * calls onNext; it holds no state of its own.
 */
@Composable
fun DescriptionScreen(onNext: () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Title-to-body pairs, destructured in forEachIndexed below; the card order follows list
        // order.
        val features = listOf(
            "دانا و راهنما در هر زمینه" to "از ایده‌پردازی، حل مسئله و یادگیری تا مشورت در تصمیم‌های مهم و روزمره؛ به دریایی از دانش متصل است و بهترین راهنمایی‌ها را به تو می‌دهد.",
            "سنگ صبور، صمیمی و بدون قضاوت" to "هر زمان نیاز به دردودل، آرامش یا یک گوش شنوای امن داشتی، صبورانه و بدون هیچ قضاوتی مشتاقانه شنوای حرف‌های دلت است.",
            "دیدن عکس‌ها، وضعیت هوا و موسیقی" to "عکس‌هایت را می‌بیند و با دقت نظر می‌دهد، از وضعیت لحظه‌ای آب‌وهوا باخبر است، موسیقی دلخواهت را پخش می‌کند و در اینترنت جستجو می‌کند.",
            "یکتا و ماندگار؛ فقط یک رفیق برای تو" to "این یک همراهِ یکتاست، نه ابزاری موقت یا تعویض‌پذیر. روی هر گوشی تنها یک رفیق متولد می‌شود که با سلیقه خودت شکل می‌گیرد و هویتش برای همیشه پایدار می‌ماند."
        )
        MojBackground(glowPosition = 0.3f) {
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
                    .padding(horizontal = 20.dp).padding(top = 16.dp, bottom = 16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Passes a count of 3 and selected index 1 to StepDots, placing this screen among
                // three dots.
                StepDots(count = 3, selected = 1); Spacer(Modifier.height(12.dp))
                Text("موج چه کارهایی برایت انجام می‌دهد؟", color = MojColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 32.sp)
                Spacer(Modifier.height(4.dp))
                Text("یک رفیق همه‌چیزدان با امکاناتی واقعی در زندگی روزمره:", color = MojColors.ember, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(14.dp))
                
                // weight(1f) gives this column the height left after the header and the button, so
                // only the cards scroll while the button stays at the bottom.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Cards are numbered from 1 using index + 1, so the four pairs show 1 to 4 in
                    // their badges.
                    features.forEachIndexed { index, (title, body) ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(MojColors.card)
                                .border(1.2.dp, MojColors.stroke, RoundedCornerShape(16.dp))
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Box(Modifier.size(32.dp).clip(CircleShape).background(MojColors.stroke.copy(alpha = 0.5f))
                                .border(1.2.dp, MojColors.accent, CircleShape), contentAlignment = Alignment.Center) {
                                Text("${index + 1}", color = MojColors.ember, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(horizontalAlignment = Alignment.Start) {
                                Text(title, color = MojColors.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold, lineHeight = 20.sp)
                                Spacer(Modifier.height(3.dp))
                                Text(body, color = MojColors.textSecondary, fontSize = 12.sp, lineHeight = 18.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                Spacer(Modifier.height(12.dp))
                // Sits after the weighted column, so it is always visible below the cards; its
                // only action is onNext.
                PillButton("صفحه بعد • مشخصات و شروع", onClick = onNext, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
