/*
 * Shows a full-screen loading-then-reveal screen while a companion profile is prepared, then hands
 * control back through onDone. One launched effect fetches the profile off the main thread, may
 * rename and persist the companion, and preloads its avatar image. It then sets isImageLoaded, the
 * single flag that every other phase keys on. Until that flag flips, a timed fake progress bar
 * with staged messages is shown. After it flips, a 0→1 portalReveal animation drives staggered
 * fades of a canvas ring, the avatar frame, the name block and the start button.
 */
package com.ixmevan.moj.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.imageLoader
import coil.request.ImageRequest
import com.ixmevan.moj.data.ChatViewModel
import com.ixmevan.moj.data.CompanionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps each ASCII digit of n to the Persian digit at the same index in fa and keeps other
 * characters such as the minus sign, so -12 becomes a minus sign followed by the Persian one and
 * two.
 */
private fun toFaDigits(n: Int): String {
    val fa = "۰۱۲۳۴۵۶۷۸۹"
    return n.toString().map { c -> if (c in '0'..'9') fa[c - '0'] else c }.joinToString("")
}

/**
 * The fallback name is used only when MojIdentity holds no companion name, and onDone runs only
 * when the start button is tapped, never automatically.
 */
@Composable
fun AwakeningScreen(viewModel: ChatViewModel, fallbackCompanionName: String = "", onDone: () -> Unit) {
    val context = LocalContext.current
    // The only gate between the loading view and the reveal view; it is set just once, at the end
    // of the boot effect, whether the profile load succeeded or not.
    var isImageLoaded by remember { mutableStateOf(false) }
    var avatarUrl by remember { mutableStateOf<String?>(null) }
    var displayCompanion by remember { mutableStateOf(MojIdentity.displayCompanion(fallbackCompanionName.ifBlank { "همدم" })) }
    // Starts at 10 so the bar is never empty; only the timer loop and the boot effect write it.
    var progressPercent by remember { mutableStateOf(10) }
    // انیمیشن باز شدن پورتال بعد از آماده شدن داده/عکس
    val portalReveal = remember { Animatable(0f) }

    // پیشرفت پروگرس تا آماده شدن عکس/داده که جلو عکس و متن پر می‌شه.
    // این روند واقعی داده/عکس رو نداره، فقط یه ظاهر یکنواخت این مدت.
    LaunchedEffect(isImageLoaded) {
        // Because this effect is keyed on isImageLoaded, the flip to true cancels the running loop
        // and restarts the effect here, which pins the bar at 100.
        if (isImageLoaded) {
            progressPercent = 100
            return@LaunchedEffect
        }

        // The cap of 97 keeps the simulated bar from reaching 100 before loading really ends,
        // however long the boot takes.
        while (!isImageLoaded && progressPercent < 97) {
            // The delay is picked from the value before the increment, so the bar slows down in
            // stages: 10→36 in 13 steps of 350 ms (about 4.6 s), then 34 steps of 550 ms up to 70,
            // 20 steps of 800 ms up to 90, and 7 steps of 1200 ms up to 97.
            delay(
                when {
                    progressPercent < 35 -> 350
                    progressPercent < 70 -> 550
                    progressPercent < 90 -> 800
                    else -> 1200
                }.toLong()
            )
            val step = if (progressPercent < 35) 2 else 1
            // Rechecked after the delay so that a load finishing during the sleep cannot be
            // overwritten by a stale increment.
            if (!isImageLoaded) progressPercent = (progressPercent + step).coerceAtMost(97)
        }
    }

    // Smooths each integer jump over 400 ms so the bar fill glides, while the percentage text
    // below shows the raw integer.
    val animatedProgress by animateFloatAsState(
        targetValue = progressPercent / 100f,
        animationSpec = tween(400, easing = LinearEasing),
        label = "progress_bar_fill"
    )

    // Keyed on Unit, so the profile boot runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        // A blank stored name falls through to the fallback, then to a fixed default, before any
        // network result arrives.
        displayCompanion = MojIdentity.displayCompanion(
            MojIdentity.companionName.ifBlank { fallbackCompanionName }.ifBlank { "مهتاب" }
        )
        // runCatching turns any exception from bootProfile into a null state, so a failed boot
        // still proceeds to the reveal, with the fallback name and no avatar.
        val state: CompanionState? = withContext(Dispatchers.IO) {
            runCatching { viewModel.bootProfile(MojIdentity.userName, MojIdentity.companionTone) }.getOrNull()
        }
        // Blank names and the generic placeholder name are ignored, so only a real name replaces
        // the one shown and gets persisted.
        state?.name?.takeIf { it.isNotBlank() && it != "همدم" }?.let {
            displayCompanion = MojIdentity.displayCompanion(it)
            MojIdentity.persist(context, MojIdentity.userName, it, MojIdentity.avatarUri, MojIdentity.companionTone, "", done = false)
        }
        val full = state?.fullAvatarUrl
        // URLs containing guide_avatar are skipped, leaving avatarUrl null so the frame shows the
        // sparkle glyph instead.
        if (!full.isNullOrBlank() && !full.contains("guide_avatar")) {
            avatarUrl = full
            // Executing the request through the shared Coil image loader and waiting for it means
            // the reveal starts only after the avatar fetch has finished.
            withContext(Dispatchers.IO) {
                context.imageLoader.execute(ImageRequest.Builder(context).data(full).build())
            }
        }
        // Setting progressPercent before isImageLoaded shows a full bar during the same frame the
        // flag changes.
        progressPercent = 100
        isImageLoaded = true
    }

    // پورتال فقط بعد از بارگذاری کامل باز می‌شه.
    LaunchedEffect(isImageLoaded) {
        // Runs only once the data is ready; over 1800 ms with EaseOutCubic most of the reveal
        // happens early, which front-loads the staggered phases below.
        if (isImageLoaded) portalReveal.animateTo(1f, tween(1800, easing = EaseOutCubic))
    }

    // These looping values run for the whole screen: the spark pulses every 900 ms each way, the
    // arcs make one full turn every 8 s, and the avatar breathes ±1.5% over 2.6 s each way.
    val transition = rememberInfiniteTransition(label = "pulse")
    val alpha by transition.animateFloat(0.35f, 1f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "spark_alpha")
    val scale by transition.animateFloat(0.85f, 1.35f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "spark_scale")
    val spin by transition.animateFloat(0f, 360f, infiniteRepeatable(tween(8000, easing = LinearEasing), RepeatMode.Restart), label = "spin")
    val breath by transition.animateFloat(0.985f, 1.015f, infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Reverse), label = "breathe")
    val pr = portalReveal.value
    // Each phase remaps its own slice of pr to 0..1 and clamps it, so the elements overlap in a
    // cascade: ring [0, 0.5], glow [0.2, 0.8], content [0.5, 0.9], button [0.75, 1]. At pr = 0.6,
    // for example, ring = 1, glow ≈ 0.67, content = 0.25 and button = 0.
    val ringEnter = ((pr - 0.00f) / 0.50f).coerceIn(0f, 1f)   // arc/particles زودی می‌آن
    val safeGlow = ((pr - 0.20f) / 0.60f).coerceIn(0f, 1f)   // هاله و قاب آواتار
    val safeContent = ((pr - 0.50f) / 0.40f).coerceIn(0f, 1f) // نام و توضیح کوتاه
    val safeButton = ((pr - 0.75f) / 0.25f).coerceIn(0f, 1f)
    // Blur fades from 12 dp to 0 as the glow phase completes, for example 4 dp when safeGlow ≈
    // 0.67.
    val blurSoft = ((1f - safeGlow) * 12f).dp

    val lightGold = Color(0xFFF5C869)
    val gold = Color(0xFFF0B84A)
    val cream = Color(0xFFFFF0B8)
    val amber = Color(0xFFD97706)

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Only one of the two branches is composed at a time, so the loading UI disappears in the
        // same frame the reveal begins.
        if (!isImageLoaded) {
            // The message thresholds sit just off the timer's speed steps, so each message covers
            // roughly one pacing stage.
            val loadingText = when {
                progressPercent < 30 -> "تنظیم لحن و ثبت احساسات مشترک..."
                progressPercent < 65 -> "شکل‌گیری چهره و کالبد اختصاصی..."
                progressPercent < 92 -> "آماده‌سازی خاطرات و آغاز ارتباط..."
                else -> "در آستانه دیدار و آغاز همنشینی..."
            }
            Column(
                modifier = Modifier.fillMaxSize().offset(y = (-20).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // جرقه‌ی چشمک‌زن
                Box(Modifier, contentAlignment = Alignment.Center) {
                    // A blurred, translucent halo behind a small white dot, both scaled by the
                    // same pulse, so they brighten and grow together.
                    Box(
                        Modifier
                            .size(32.dp)
                            .scale(scale)
                            .alpha(alpha * 0.45f)
                            .blur(12.dp)
                            .background(lightGold, RoundedCornerShape(50))
                    )
                    Box(
                        Modifier
                            .size(10.dp)
                            .scale(scale)
                            .alpha(alpha)
                            .background(Color.White, RoundedCornerShape(50))
                    )
                }

                Spacer(Modifier.height(36.dp))

                Text(
                    text = loadingText,
                    color = cream.copy(alpha = 0.90f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 0.5.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(20.dp))

                // نوار پیشرفت
                Box(
                    Modifier
                        .width(220.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(Color(0xFF221F1A))
                ) {
                    // fillMaxWidth takes a 0..1 fraction, so animatedProgress maps directly onto
                    // the 220 dp track; at 0.5 the fill is 110 dp wide.
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth(animatedProgress)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Brush.horizontalGradient(listOf(amber, lightGold, cream)))
                    )
                }

                Spacer(Modifier.height(14.dp))

                // The percent sign is appended after the Persian digits, so 42 is shown in Persian
                // digits followed by the Persian percent sign.
                Text(
                    text = "${toFaDigits(progressPercent)}٪",
                    color = lightGold,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
        } else {
            Canvas(Modifier.fillMaxSize()) {
                // While ringEnter is still 0 at the very start of the reveal, nothing is drawn.
                if (ringEnter <= 0f) return@Canvas
                // The ring is centred at 38% of the canvas height, not at the vertical middle, and
                // its sizes come from a fixed 110 dp avatar radius.
                val center = Offset(size.width / 2f, size.height * 0.38f)
                val avatarRadius = 110.dp.toPx()

                // glow فقط پشت آواتار، بدون توری/سایه از لبه صفحه.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(lightGold.copy(alpha = 0.35f * ringEnter), gold.copy(alpha = 0.15f * ringEnter), Color.Transparent),
                        center = center,
                        radius = avatarRadius * 2.8f
                    ),
                    radius = avatarRadius * 2.8f,
                    center = center
                )

                // ۳ کمان چرخان با گرادیان
                val arcR = avatarRadius * 1.28f
                // Three 42° arcs placed 120° apart, all offset by spin, so the gaps between them
                // stay equal as they rotate.
                repeat(3) { i ->
                    val start = spin + i * 120f
                    // Only the middle colour stop is scaled by ringEnter, so the faint ends of
                    // each arc are visible from the first frame of the reveal.
                    val brush = Brush.sweepGradient(
                        listOf(gold.copy(alpha = 0.10f), amber.copy(alpha = 0.80f * ringEnter), lightGold.copy(alpha = 0.20f)),
                        center = center
                    )
                    drawArc(
                        brush = brush,
                        startAngle = start, sweepAngle = 42f, useCenter = false,
                        topLeft = Offset(center.x - arcR, center.y - arcR),
                        size = Size(arcR * 2, arcR * 2),
                        style = Stroke(width = 2.dp.toPx())
                    )
                }
                // ذرات چرخان دور آواتار
                repeat(6) { i ->
                    val a = Math.toRadians((spin * 1.5f + i * 60f).toDouble())
                    // Each of the six particles orbits at 1.5 times the arc speed on its own
                    // radius, from 1.45× avatarRadius (159.5 dp) for i = 0 to 1.85× (203.5 dp) for
                    // i = 5.
                    val p = Offset(center.x + (cos(a) * avatarRadius * (1.45f + i * 0.08f)).toFloat(), center.y + (sin(a) * avatarRadius * (1.45f + i * 0.08f)).toFloat())
                    // Multiplying by density turns the dot size into dp, growing from 1.5 dp to
                    // 3.0 dp across the six particles.
                    drawCircle(amber.copy(alpha = 0.65f * ringEnter), radius = (1.5f + i * 0.3f) * density, center = p)
                }
            }

            // ── محتوای اصلی
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // ── آواتار در قاب دایره‌ای
                Box(
                    modifier = Modifier.size(220.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // هاله‌ی پشت آواتار
                    Box(
                        Modifier
                            .size(240.dp)
                            .alpha(safeGlow * 0.50f)
                            .blur(36.dp)
                            .background(lightGold, RoundedCornerShape(50))
                    )
                    // قاب دایره‌ای اصلی
                    val frameScale = 0.85f + 0.15f * safeGlow
                    // The frame grows from 85% to full size as safeGlow goes 0→1, and breath is
                    // applied on top of that for the idle pulse.
                    Box(
                        modifier = Modifier
                            .size(200.dp)
                            .scale(frameScale)
                            .scale(breath)
                            .alpha(safeGlow)
                            .clip(RoundedCornerShape(50))
                            .background(Color(0xFF141416))
                            .blur(blurSoft),
                        contentAlignment = Alignment.Center
                    ) {
                        // A local copy lets the null-or-blank check smart-cast the String? read
                        // through the state delegate.
                        val preAvatarUrl = avatarUrl
                        if (!preAvatarUrl.isNullOrBlank()) {
                            AsyncImage(
                                model = preAvatarUrl,
                                contentDescription = displayCompanion,
                                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(50)),
                                contentScale = ContentScale.Crop
                            )
                        } else {
                            // Shown when no usable avatar URL was set, including after a failed
                            // boot or a skipped guide_avatar URL.
                            Text("✨", fontSize = 48.sp, color = lightGold)
                        }
                    }
                    // حلقه‌ی گرادیانی دور آواتار
                    Box(
                        modifier = Modifier
                            .size(202.dp)
                            .scale(0.85f + 0.15f * safeGlow)
                            .scale(breath)
                            .alpha(safeGlow)
                            .border(
                                width = 2.5.dp,
                                brush = Brush.linearGradient(listOf(cream, lightGold, amber, cream)),
                                shape = RoundedCornerShape(50)
                            )
                    )
                }

                Spacer(Modifier.height(28.dp))

                // ── نام + بیوگرافی کوتاه (همدم شما)
                Column(
                    modifier = Modifier.alpha(safeContent).offset(y = 12.dp * (1f - safeContent)),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The blank check guards the title against an empty displayCompanion, falling
                    // back to the generic name.
                    Text(
                        text = displayCompanion.ifBlank { "همدم" },
                        color = Color.White,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    // خط زیر نام
                    Box(Modifier.size(36.dp, 2.dp).background(gold))
                    Spacer(Modifier.height(10.dp))
                    // بیوگرافی کوتاه
                    Text(
                        text = "متولد شد و کنارت حضور دارد ✨",
                        color = lightGold,
                        fontSize = 13.sp,
                        letterSpacing = 1.5.sp,
                        textAlign = TextAlign.Center
                    )
                }

                Spacer(Modifier.height(44.dp))

                // ── دکمه شروع
                val interSend = remember { MutableInteractionSource() }
                // The button fades in and slides up 16 dp over the last quarter of the reveal;
                // passing indication = null means a tap gives no ripple before onDone runs.
                Box(
                    modifier = Modifier
                        .alpha(safeButton)
                        .offset(y = 16.dp * (1f - safeButton))
                        .clip(RoundedCornerShape(999.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(amber, lightGold, gold, amber)
                            )
                        )
                        .clickable(interactionSource = interSend, indication = null) { onDone() }
                        .padding(horizontal = 36.dp, vertical = 15.dp)
                        .shadow(20.dp, RoundedCornerShape(999.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        // The label embeds the current displayCompanion, so it shows whichever
                        // name the boot effect settled on.
                        Text(
                            "شروع گفتگو با $displayCompanion",
                            color = Color(0xFF141005),
                            fontSize = 15.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("✨", fontSize = 16.sp)
                    }
                }
            } // end Column
        }
    }
}
