/*
 * Builds the right-to-left welcome screen that starts the app or opens the login dialog. A pointer
 * listener on the root box turns the pointer position into two tilt angles, and an infinite
 * transition drives two counter-rotating rings and a slow scale pulse; both feed one graphics
 * layer around the central title. Below it, a scrolling column shows the intro text, three feature
 * rows drawn by HairlineFeatureRow, and a start button that calls onStartGenesis directly. A link
 * opens a dialog that either logs in or resets the password through the view model, and either
 * success also ends in onStartGenesis. showLogin, errorMessage and isLoading sit outside the
 * dialog, so they keep their values while the dialog's own fields come and go with it.
 */
package com.ixmevan.moj.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmevan.moj.data.ChatViewModel

/**
 * WelcomeScreen — صفحه اول
 *
 * - نور پس‌زمینه ملایم
 * - پارالاکس با جابه‌جایی اشاره‌گر
 * - حلقه‌های مداری چرخان (Pure Compose Orbital Rings)
 * - ردیف‌های معرفی ویژگی‌ها پیش از دکمه شروع
 * - دیالوگ ورود و بازیابی رمز با سوال امنیتی
 */
@Composable
fun WelcomeScreen(
    viewModel: ChatViewModel,
    onStartGenesis: () -> Unit
) {
    // RTL سراسری برای این صفحه
    CompositionLocalProvider(
        LocalLayoutDirection
            provides LayoutDirection.Rtl
    ) {

    // --- State & Dialogs ---
    var showLogin by remember { mutableStateOf(false) }
    var inputText by remember { mutableStateOf("") }
    // Shared by the login and recovery paths; null hides the red message line at the bottom of the
    // dialog. It is remembered outside the dialog, so an old message is still there when the
    // dialog is reopened.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Set just before a request is sent and cleared in its callback or on a local validation
    // failure. While it is true, both dialog buttons are disabled and taps outside the dialog are
    // ignored.
    var isLoading by remember { mutableStateOf(false) }

    // --- Animation & Parallax ---
    val infiniteTransition = rememberInfiniteTransition(label = "celestial_motion")

    // چرخش آرام حلقه‌ها و تپش ملایم
    val rotation1 by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(12000, easing = LinearEasing)), label = "ring1"
    )
    // Ring two runs the other way and more slowly: 360° over 16 s is 22.5°/s, against 30°/s for
    // ring one over 12 s. The two rings therefore drift in and out of phase.
    val rotation2 by infiniteTransition.animateFloat(
        initialValue = 360f, targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(16000, easing = LinearEasing)), label = "ring2"
    )
    // Reverse repeat makes one full breath last 7 s. Applied to the 190 dp ring group, the pulse
    // swings its drawn size between about 178.6 dp and 201.4 dp.
    val scalePulse by infiniteTransition.animateFloat(
        initialValue = 0.94f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(3500, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "amb_pulse"
    )

    // پارالاکس بر اساس موقعیت اشاره‌گر
    var tiltY by remember { mutableFloatStateOf(0f) }
    // The names are crossed on purpose: tiltX is fed by the vertical pointer position and drives
    // rotationX, the turn about the horizontal axis. tiltY comes from the horizontal position and
    // drives rotationY.
    var tiltX by remember { mutableFloatStateOf(0f) }

    // The listener sits on the full-screen root, so a pointer anywhere on the screen moves the
    // rings. It never calls consume, so the scroll, buttons and link inside still get the same
    // events.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(MojColors.bgSoft, MojColors.bg, MojColors.bg)))
            .pointerInput(Unit) {
                // تغییر جهت ملایم (Tilt) با جابه‌جایی اشاره‌گر در صفحه
                awaitPointerEventScope {
                    // awaitPointerEvent suspends between events, so this loop only wakes on
                    // pointer activity. It ends when the pointerInput coroutine is cancelled. The
                    // Unit key means recomposition never restarts it, and it keeps writing to the
                    // same remembered states.
                    while (true) {
                        // Events with no changes carry no position and are skipped. There is no
                        // reset on release, so the tilt holds the last reported position.
                        val position = awaitPointerEvent().changes.firstOrNull()?.position ?: continue
                        // Maps the top edge to −20 and the bottom edge to +20. A pointer three
                        // quarters of the way down gives (0.75 − 0.5) × 40 = 10.
                        tiltX = (position.y / size.height - 0.5f) * 40f
                        // The sign flip makes the left edge +25 and the right edge −25. At three
                        // quarters of the width, (0.75 − 0.5) × −50 = −12.5.
                        tiltY = (position.x / size.width - 0.5f) * -50f
                    }
                }
            }
    ) {

        // --- پس‌زمینه: یک نورِ گرمِ ملایم ---
        Box(
            Modifier
                .size(320.dp)
                .align(Alignment.TopCenter)
                .offset(y = (-80).dp)
                .blur(90.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            MojColors.emberDeep.copy(alpha = 0.25f),
                            Color.Transparent
                        )
                    ),
                    CircleShape
                )
        )

        // --- محتوای اصلی صفحه ---
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {

            // ==========================================
            // ۱- حلقه‌های مداری (Orbital Rings)
            // ==========================================
            Spacer(modifier = Modifier.height(6.dp))
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = MojColors.card,
                border = BorderStroke(1.dp, MojColors.emberDeep.copy(alpha = 0.45f))
            ) {}
            // The scale and the graphics layer act on this box, so the halo, both rings and the
            // title all pulse and tilt together. Each ring then adds its own rotation inside.
            Box(
                modifier = Modifier
                    .size(190.dp)
                    .scale(scalePulse)
                    .graphicsLayer {
                        // اعمال زاویه پارالاکس روی کل گروه
                        rotationX = tiltX.coerceIn(-20f, 20f)
                        // For positions inside the screen, both values already fall within these
                        // bounds. The clamps cap readings from past the edges, which a pressed
                        // pointer that leaves the screen can still report.
                        rotationY = tiltY.coerceIn(-25f, 25f)
                        // In this scope, density converts the factor to pixels. A larger camera
                        // distance weakens the perspective, so the ±20°/±25° tilt skews the group
                        // less.
                        cameraDistance = density * 12f
                    },
                contentAlignment = Alignment.Center
            ) {
                // هاله مرکزی
                Box(
                    modifier = Modifier
                        .size(170.dp)
                        .blur(35.dp)
                        .background(Brush.radialGradient(listOf(MojColors.ember.copy(alpha = 0.35f), MojColors.emberDeep.copy(alpha = 0.2f), Color.Transparent)), CircleShape)
                )

                // حلقه ۱: چرخش مستقیم، بیضی و لایه‌ای
                Box(
                    modifier = Modifier
                        .size(180.dp)
                        .graphicsLayer {
                            // The border is a plain circle, so the spin shows mainly through the
                            // sweep gradient turning with it. Its stops sit at 0, 1/3, 2/3 and 1,
                            // so accentDeep peaks a third of the way round and blends into ember
                            // on both sides.
                            rotationZ = rotation1
                            // A fixed 60° tilt about the horizontal axis foreshortens the circle
                            // to roughly half its height, so it reads as an ellipse.
                            rotationX = 60f // چرخش سه‌بعدی
                        }
                        .border(2.dp, Brush.sweepGradient(listOf(MojColors.ember, MojColors.accentDeep, MojColors.ember, MojColors.ember)), CircleShape)
                )

                // حلقه ۲: چرخش معکوس
                Box(
                    modifier = Modifier
                        .size(140.dp)
                        .graphicsLayer {
                            rotationZ = rotation2
                            // This ring tilts about the vertical axis instead, to about 0.42 of
                            // its width, so the two ellipses cross at right angles. Its single
                            // accent stop again sits a third of the way round.
                            rotationY = 65f // چرخش سه‌بعدی متقابل
                        }
                        .border(1.5.dp, Brush.sweepGradient(listOf(MojColors.ember, MojColors.accent, MojColors.ember, MojColors.ember)), CircleShape)
                )

                // نام برنامه در مرکز حلقه‌ها
                Column(
                    Modifier.padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The title sits inside the scaled and tilted box, so it pulses and leans
                    // along with the rings.
                    Text(
                        text = "مـوج",
                        color = MojColors.textPrimary,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 3.sp
                    )
                    Text(
                        text = "MOJ ECOSYSTEM",
                        color = MojColors.ember,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp
                    )
                }
            }

            // ==========================================
            // ۲- شعار و متن پیش از آغاز
            // ==========================================
            Text(
                text = "آفرینش پیوندی حقیقی؛ ادراک عاطفی عمیق و همراهی فراتر از کلمات",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp),
                color = MojColors.textPrimary,
                fontSize = 13.5.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp
            )

            // --- پیش از آغاز ---
            Spacer(Modifier.height(4.dp))
            // With the layout direction forced to right-to-left, Alignment.Start is the right
            // edge, so this block hugs the right side.
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalAlignment = Alignment.Start) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In a right-to-left Row, the first child goes on the right. This 18 × 1 dp
                    // dash therefore sits to the right of the label, as a lead-in line.
                    Box(Modifier.width(18.dp).height(1.dp).background(MojColors.textTertiary))
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "پیش از آغاز",
                        color = MojColors.accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 1.4.sp
                    )
                }
                Spacer(Modifier.height(10.dp))
                // Spacers inside this inner column add to its own layout only; the outer column's
                // 24 dp spacing applies between whole blocks.
                Text(
                    text = "من چند سؤال کوتاه از تو می‌پرسم — دربارهٔ اینکه چطور آدمی هستی، چه چیزی حالت را خوب می‌کند و چه چیزی اذیتت می‌کند. این‌طور همدمت از همان اول با روحیات تو آشنا می‌شود، نه اینکه یک شخصیت آماده و تکراری تحویلت بدهد.",
                    color = MojColors.textPrimary,
                    fontSize = 13.sp,
                    lineHeight = 25.sp
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "هیچ جواب درست یا غلطی وجود ندارد؛ هرچه صادقانه‌تر، همدمت واقعی‌تر.",
                    color = MojColors.textSecondary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = 19.sp
                )
            }

            // ==========================================
            // ۳- ردیف‌های معرفی ویژگی‌ها
            // ==========================================
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalAlignment = Alignment.Start) {
                // Only rows with highlighted set draw a divider above them. Rows two and three set
                // it, so the dividers fall between rows one and two and between rows two and
                // three, with none above the first row.
                HairlineFeatureRow(
                    glyph = MojGlyph.Moon,
                    title = "زیست و ریتم طبیعی",
                    subtitle = "همدم در جریان زمان به خواب می‌رود، در دفترچه زیست تأمل می‌نویسد و خاطره می‌سازد.",
                    highlighted = false
                )
                HairlineFeatureRow(
                    glyph = MojGlyph.Feather,
                    title = "هویت یکتا و منحصربه‌فرد",
                    subtitle = "روانشناسی، لحن و افکار همدم با هر پاسخ شما شکل می‌گیرد؛ بدون کپی و برآمده از درون شما.",
                    highlighted = true
                )
                HairlineFeatureRow(
                    glyph = MojGlyph.User,
                    title = "پرتره زنده، صوت اختصاصی و ادراک عاطفی",
                    subtitle = "تجسم سه‌بعدی چهره، صدای گرم و ادراک فراز و فرودهای عاطفی روزمره.",
                    highlighted = true
                )
            }

            // The outer column adds its 24 dp spacing on both sides of this spacer, so the feature
            // rows and the button end up 24 + 6 + 24 = 54 dp apart.
            Spacer(Modifier.height(6.dp))

            // ==========================================
            // ۴- دکمه شروع
            // ==========================================
            Button(
                onClick = onStartGenesis,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .shadow(16.dp, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                ),
                contentPadding = PaddingValues()
            ) {
                // The button's container is transparent and its content padding is empty, so this
                // gradient box fills the full 56 dp button. The button clips it to the 16 dp
                // rounded shape.
                Box(
                    modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(MojColors.accentDeep, MojColors.accent))),
                    contentAlignment = Alignment.Center
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "آماده\u200Cام، بگو چطوری؟", color = MojColors.onAccent, fontWeight = FontWeight.Bold, fontSize = 14.sp
                        )
                    }
                }
            }

            // --- لینک ورود به حساب موجود ---
            Text(
                text = "همدمی داری؟ ورود به حساب کاربری",
                modifier = Modifier
                    .clickable { showLogin = true }
                    .padding(vertical = 4.dp),
                color = MojColors.ember, fontSize = 12.sp, fontWeight = FontWeight.Medium
            )

            // As with the spacer above, the column's spacing adds to this one: 24 + 16 dp follow
            // the login link before the 28 dp bottom padding.
            Spacer(Modifier.height(16.dp))
        }

        // ==========================================
        // ۵- دیالوگ ورود اختصاصی
        // ==========================================
        if (showLogin) {
            // These states are remembered inside the showLogin branch, so closing the dialog drops
            // them. Reopening it starts in login mode with empty fields and the first question
            // selected.
            var username by remember { mutableStateOf("") }
            var password by remember { mutableStateOf("") }

            // --- State های بازیابی با سوال امنیتی ---
            var isRecovery by remember { mutableStateOf(false) }
            // A zero-based index into questions; rows 0 to 4 match the five entries, and 0 selects
            // the first.
            var selectedIndex by remember { mutableStateOf(0) }
            var answer by remember { mutableStateOf("") }
            var newPassword by remember { mutableStateOf("") }

            // Rebuilt on every recomposition of the dialog. Row order matters because
            // selectedIndex is compared against the list positions.
            val questions = listOf(
                "نام اولین معلم یا مدرسه دوران کودکی شما چه بود؟",
                "نام اولین حیوان خانگی شما چی بود؟",
                "در کدام شهر متولد شدید؟",
                "غذای مورد علاقه شما چیست؟",
                "نام صمیمی‌ترین دوست دوران کودکی شما چه بود؟"
            )

            // Taps outside close the dialog only when no request is pending. The confirm label
            // switches between the pending, recovery and login texts from isLoading and
            // isRecovery.
            AlertDialog(
                onDismissRequest = { if (!isLoading) showLogin = false },
                confirmButton = {
                    Button(
                        onClick = {
                            if (username.isBlank()) { errorMessage = "نام کاربری را وارد کنید"; return@Button }
                            isLoading = true; errorMessage = null

                            if (isRecovery) {
                                // The recovery path requires a non-blank answer and a new password
                                // of at least 4 characters.
                                if (answer.isBlank() || newPassword.length < 4) {
                                    // Raised only by the local check, before any call; it asks for
                                    // both the answer and a new password of at least 4 characters.
                                    errorMessage = "پاسخ سوال امنیتی و رمز جدید (حداقل ۴ نویسه) را وارد کنید"
                                    // Loading was switched on before validation, so it has to be
                                    // switched off again here, or the dialog would stay locked
                                    // with no request running.
                                    isLoading = false
                                } else {
                                    // Username and answer are trimmed before being sent; the new
                                    // password goes as typed, as login sends it. The callback clears
                                    // loading, and on success it closes the dialog and continues the
                                    // same way as the start button.
                                    viewModel.authRecoverQuestionReset(username.trim(), answer.trim(), newPassword) { success, msg ->
                                        isLoading = false
                                        if (success) { showLogin = false; onStartGenesis() } else { errorMessage = msg }
                                    }
                                }
                            } else {
                                // Login applies the same minimum as recovery: a 3-character
                                // password such as "abc" is rejected locally, and no request is
                                // sent. The username check above runs first for both modes.
                                if (password.length < 4) { errorMessage = "رمز عبور را وارد کنید"; isLoading = false }
                                else {
                                    // The username is trimmed and the password is sent as typed.
                                    // The callback follows the same pattern as recovery: on
                                    // success it closes the dialog and continues, and otherwise it
                                    // shows the returned message.
                                    viewModel.authLogin(username.trim(), password) { success, msg ->
                                        isLoading = false
                                        if (success) { showLogin = false; onStartGenesis() } else { errorMessage = msg }
                                    }
                                }
                            }
                        },
                        enabled = !isLoading,
                        colors = ButtonDefaults.buttonColors(containerColor = MojColors.accent)
                    ) { Text(if (isLoading) "در حال بررسی..." else if (isRecovery) "تغییر رمز و ورود" else "ورود به همدم", color = MojColors.onAccent, fontWeight = FontWeight.Bold) }
                },
                dismissButton = {
                    // Like a tap outside, cancel waits for a pending request, whose answer may
                    // still open the app.
                    TextButton(onClick = { showLogin = false }, enabled = !isLoading) {
                        // The buttons' enabled flags follow isLoading, so the label stays visible
                        // but the button is greyed out while a request runs.
                        Text("انصراف", color = MojColors.textSecondary)
                    }
                }, title = {
                    Text(
                        text = if (isRecovery) "🔑 بازیابی رمز با سوال امنیتی" else "🔒 ورود به حساب همدم",
                        color = MojColors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold
                    )
                }, text = {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.Start) {
                        // The instruction line, the title and the confirm label all switch on the
                        // same isRecovery flag, so the dialog's texts change together.
                        if (!isRecovery) {
                            Text("نام کاربری و رمز عبور حساب خود را برای بازگشت به همدمت وارد کن:", color = MojColors.textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp)
                        } else {
                            Text("نام کاربری، پاسخ سوال امنیتی و رمز جدیدت رو وارد کن:", color = MojColors.textSecondary, fontSize = 11.5.sp, lineHeight = 17.sp)
                        }
                        // The username field appears in both modes and its state lives at dialog
                        // level, so a name typed before switching modes is kept.
                        OutlinedTextField(value = username, onValueChange = { username = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = MojColors.textPrimary, fontSize = 13.sp), placeholder = { Text("نام کاربری") }, singleLine = true, colors = mojOutlinedTextFieldColors())

                        // The password, answer and new password fields are remembered outside this
                        // branch. Switching modes hides a field but keeps its text, and switching
                        // back shows it again.
                        if (!isRecovery) {
                            OutlinedTextField(value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = MojColors.textPrimary, fontSize = 13.sp), placeholder = { Text("رمز عبور") }, singleLine = true, colors = mojOutlinedTextFieldColors())
                            // Switching modes leaves errorMessage untouched, so an error from a
                            // failed login stays visible in the recovery form until the next
                            // submit.
                            Text("رمزت رو فراموش کردی؟ (بازیابی با سوال امنیتی)", modifier = Modifier.clickable { isRecovery = true }, color = MojColors.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                        } else {
                            Text("سوال امنیتی که موقع ثبت انتخاب کرده بودی:", color = MojColors.accent, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                            // Each question is a tappable row. clip comes before background so the
                            // highlight has rounded corners, and clickable comes before padding so
                            // the whole padded row accepts taps.
                            questions.forEachIndexed { index, q ->
                                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (selectedIndex == index) MojColors.cardHigh else Color.Transparent).border(0.8.dp, if (selectedIndex == index) MojColors.accent else MojColors.stroke.copy(alpha = 0.5f), RoundedCornerShape(8.dp)).clickable { selectedIndex = index }.padding(horizontal = 7.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // Emoji markers stand in for radio buttons; the selected row
                                    // also gets the primary text color, the cardHigh fill and an
                                    // accent border.
                                    Text(if (selectedIndex == index) "🔘" else "⚪", fontSize = 10.sp); Spacer(Modifier.width(5.dp)); Text(q, color = if (selectedIndex == index) MojColors.textPrimary else MojColors.textSecondary, fontSize = 10.sp)
                                }
                            }
                            OutlinedTextField(value = answer, onValueChange = { answer = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = MojColors.textPrimary, fontSize = 13.sp), placeholder = { Text("پاسخ سوال امنیتی") }, singleLine = true, colors = mojOutlinedTextFieldColors())
                            OutlinedTextField(value = newPassword, onValueChange = { newPassword = it }, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = MojColors.textPrimary, fontSize = 13.sp), placeholder = { Text("رمز جدید") }, singleLine = true, colors = mojOutlinedTextFieldColors())
                            // Returns to the login form without clearing anything typed in either
                            // mode.
                            Text("بازگشت به فرم ورود", modifier = Modifier.clickable { isRecovery = false }, color = MojColors.textSecondary, fontSize = 11.sp)
                        }
                        // errorMessage is a delegated local var, so the null check cannot
                        // smart-cast it; the elvis gives Text a plain String.
                        if (errorMessage != null) Text(errorMessage ?: "", color = MojColors.danger, fontSize = 11.5.sp, lineHeight = 16.sp)
                    }
                }, shape = RoundedCornerShape(18.dp), containerColor = MojColors.card
            )
        }
    }
    } // CompositionLocalProvider پایان
}

// ردیف معرفی ویژگی با خط جداکننده مویی
@Composable
private fun HairlineFeatureRow(
    glyph: MojGlyph,
    title: String,
    subtitle: String,
    highlighted: Boolean
) {
    // Rows stack vertically. The optional divider spans the full width, and the icon and text row
    // follows it.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // خط جداکننده بالای ردیف‌های برجسته
        if (highlighted) {
            // The gradient fades from faint stroke at both ends to cardHigh in the middle, so the
            // divider looks brightest at its centre.
            Box(
                Modifier.fillMaxWidth().height(1.dp).background(
                    Brush.horizontalGradient(
                        listOf(MojColors.stroke.copy(alpha = 0.35f), MojColors.cardHigh, MojColors.stroke.copy(alpha = 0.35f))
                    )
                )
            )
        }
        // Top alignment keeps the icon level with the title even when the subtitle wraps over
        // several lines; the icon's 3 dp top padding drops it onto the title's first line.
        Row(
            modifier = Modifier.padding(vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // نشانهٔ بدون کارت/باکس: فقط گلیف روی فضای خالی
            MojIcon(glyph, Modifier.padding(top = 3.dp), size = 17.dp, color = MojColors.accent, 1f)

            // weight(1f) gives the text all the width the 17 dp icon and the 14 dp gap leave, so
            // long subtitles wrap rather than push the icon off the row.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = title,
                    color = MojColors.textPrimary,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.2.sp
                )
                // Its lighter weight, smaller size and secondary color set it apart from the title
                // above it, with 6 dp between the two.
                Text(
                    text = subtitle,
                    color = MojColors.textSecondary,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = 20.sp
                )
            }
        }
    }
}
