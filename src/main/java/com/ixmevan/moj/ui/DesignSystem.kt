/*
 * Shared Compose building blocks that give screens one look: a dotted full-screen backdrop with an
 * optional radial glow, step dots, pill and round back buttons, a pulsing orb, a centred heading,
 * a length-capped text field, a paper card, a dashed divider and colours for outlined text fields.
 * Each piece reads its colours from MojColors when it composes, and the pill button also reads its
 * minimum height from MojToken.Size, so changing those values restyles every screen that uses
 * them. Apart from the orb's own animation, these composables hold no state: callers pass in
 * values and callbacks and keep them.
 */
package com.ixmevan.moj.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * پس‌زمینهٔ نقطه‌دار با هالهٔ گرم اختیاری.
 */
@Composable
fun MojBackground(
    showGlow: Boolean = true,
    glowPosition: Float = 0.42f,
    content: @Composable BoxScope.() -> Unit
) {
    // Box draws its children in order, so the dot grid comes first, then the glow, then the
    // caller's content, which ends up on top of both.
    Box(
        Modifier
            .fillMaxSize()
            .background(MojColors.bg)
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The spacing is in raw pixels, not dp, so dots sit closer together in physical size
            // on denser screens.
            val sp = 26f
            val dot = if (MojColors.isLight) Color(0x12000000) else Color(0x0DFFFFFF)
            // Starting at half a step centres the grid. On a 100px-wide canvas dots fall at x =
            // 13, 39, 65 and 91, and the next step, 117, is past the edge.
            var y = sp / 2
            while (y < size.height) {
                var x = sp / 2
                while (x < size.width) {
                    // The dot radius is 1.15 pixels and is not scaled by density.
                    drawCircle(dot, 1.15f, Offset(x, y))
                    x += sp
                }
                y += sp
            }
        }
        if (showGlow) {
            Canvas(Modifier.fillMaxSize()) {
                // glowPosition is a fraction of the height. The default 0.42 on a 2000px-tall
                // canvas puts the centre at y = 840, and values outside 0 to 1 move the centre
                // off-screen.
                val center = Offset(
                    x = size.width / 2f,
                    y = size.height * glowPosition
                )
                // The radius follows the width only. On a 1080px-wide screen it is 1026px, so the
                // glow nearly spans the screen whatever its height.
                val radius = size.width * 0.95f
                // The gradient and the circle share one radius, so the fade reaches full
                // transparency exactly at the circle's edge and no hard rim shows.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            MojColors.ember.copy(alpha = 0.12f),
                            MojColors.ember.copy(alpha = 0.05f),
                            Color.Transparent
                        ),
                        center = center,
                        radius = radius
                    ),
                    radius = radius,
                    center = center
                )
            }
        }
        content()
    }
}

// ── Step indicator ──
@Composable
fun StepDots(count: Int, selected: Int, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size or padding applies before fillMaxWidth.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A count of zero or less draws no dots.
        repeat(count) { i ->
            Box(
                Modifier
                    .padding(horizontal = 3.dp)
                    .size(if (i == selected) 7.dp else 6.dp)
                    .clip(CircleShape)
                    .background(
                        when {
                            i == selected -> MojColors.textPrimary
                            // Past and future dots are dark on a light theme and light on a dark
                            // one. If selected is outside 0 until count, no dot gets the larger
                            // size.
                            i < selected -> if (MojColors.isLight) Color(0x66000000) else Color(0x66FFFFFF)
                            else -> if (MojColors.isLight) Color(0x24000000) else Color(0x24FFFFFF)
                        }
                    )
            )
        }
    }
}

/** دکمهٔ قرص: کرم (primary) یا شیشه (secondary)، حالت غیرفعال خنثی. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    primary: Boolean = true,
    loading: Boolean = false
) {
    // Inactivity overrides primary. An inactive primary button gets the same cardHigh background
    // as a secondary one, and its text turns muted.
    val bg = when {
        !active -> MojColors.cardHigh
        primary -> MojColors.pill
        else -> MojColors.cardHigh
    }
    val fg = when {
        !active -> MojColors.textMuted
        primary -> MojColors.pillText
        else -> MojColors.textPrimary
    }
    // Clipping comes before background and clickable, so the fill and the ripple follow the
    // rounded shape. Padding comes last, so it stays inside the click area. Only an active
    // secondary button gets a border. While loading, clicks are disabled but the button keeps its
    // active colours, and the click label switches to a fixed string.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = MojToken.Size.ButtonHeight)
            .clip(RoundedCornerShape(27.dp))
            .background(bg)
            .then(
                if (!primary && active)
                    Modifier.border(1.2.dp, MojColors.stroke.copy(alpha = 0.9f), RoundedCornerShape(27.dp))
                else Modifier
            )
            .clickable(
                enabled = active && !loading,
                role = Role.Button,
                onClickLabel = if (loading) "در حال ارسال" else text,
                onClick = onClick
            )
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center
    ) {
        // While loading, a fixed waiting message replaces the caller's text, and the button keeps
        // its size.
        Text(
            text = if (loading) "لحظه‌ای صبر کن…" else text,
            color = fg,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp
        )
    }
}

/**
 * دکمهٔ گردِ بازگشت به اندازهٔ ۵۴dp؛ TalkBack برچسب «بازگشت» را می‌خواند.
 */
@Composable
fun CircleBack(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The fixed 54dp size gives a round touch target. Both a click label and a content description
    // are set on the same node.
    Box(
        modifier = modifier
            .size(54.dp)
            .clip(CircleShape)
            .background(MojColors.cardHigh)
            .border(1.dp, MojColors.stroke, CircleShape)
            .clickable(
                onClickLabel = "بازگشت",
                role = Role.Button,
                onClick = onClick
            )
            .semantics { contentDescription = "بازگشت" },
        contentAlignment = Alignment.Center
    ) {
        // The arrow is a text glyph, so its size follows the 17sp font size and the current font.
        Text("→", color = MojColors.textPrimary, fontSize = 17.sp)
    }
}

/**
 * گویِ هسته: هالهٔ نرمِ درخشان با حلقه‌های مدارِ اختیاری.
 * انیمیشنِ آرام، هاله را می‌تپاند.
 */
@Composable
fun GlowOrb(
    diameter: Dp,
    modifier: Modifier = Modifier,
    warm: Boolean = true,
    ring: Boolean = true
) {
    // The transition keeps running while the orb stays in composition. The pulse moves from 0.88
    // to 1.06 over 2600ms, then reverses, so one full breath takes 5200ms.
    val infinite = rememberInfiniteTransition(label = "orb")
    // «نزدیک و دور شدن»: بزرگ شدن ظریف هاله
    val pulse by infinite.animateFloat(
        initialValue = 0.88f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "orb_pulse"
    )

    // When warm is false, the halo and core use a fixed pale blue instead of the theme colour.
    val ember = if (warm) MojColors.ember else Color(0xFFBFD4FF)
    Box(
        modifier = modifier.size(diameter),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Using the shorter side keeps the orb round inside a non-square box. On a 200px
            // canvas maxR is 100, so the halo radius swings between 88 and 106. At the top of the
            // pulse the halo reaches past the box edge, because drawing is not clipped.
            val c = Offset(size.width / 2f, size.height / 2f)
            val maxR = size.minDimension / 2f

            // هاله
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        ember.copy(alpha = 0.30f),
                        ember.copy(alpha = 0.10f),
                        Color.Transparent
                    ),
                    center = c,
                    radius = maxR * pulse
                ),
                radius = maxR * pulse,
                center = c
            )
            // هستة درخشان
            val coreR = maxR * 0.42f
            // The core radius, 42% of maxR, is not multiplied by the pulse. The bright
            // white-to-colour centre stays still while the halo around it grows and shrinks.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFFFFFFF), ember.copy(alpha = 0.85f), Color.Transparent),
                    center = c, radius = coreR
                ),
                radius = coreR, center = c
            )
            // The two stroked rings sit at 72% and 94% of maxR. Their stroke widths are in pixels,
            // and they do not pulse.
            if (ring) {
                // حلقهٔ مدار
                drawCircle(
                    color = Color(0x33FFFFFF),
                    radius = maxR * 0.72f,
                    center = c,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.2f)
                )
                drawCircle(
                    color = MojColors.ember.copy(alpha = 0.10f),
                    radius = maxR * 0.94f,
                    center = c,
                    style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1f)
                )
            }
        }
    }
}

/**
 * The title's line height is its size plus 8, so the default 26 gives 34sp. The size is taken as
 * an Int and turned into sp.
 */
@Composable
fun ScreenHeading(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    titleSize: Int = 26
) {
    Column(
        modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = MojColors.textPrimary,
            fontSize = titleSize.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (titleSize + 8).sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        // Only null hides the subtitle. An empty string still adds the 8dp spacer and an empty
        // text.
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = subtitle,
                color = MojColors.textSecondary,
                fontSize = 12.5.sp,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

// ── فیلد ورودی با حداکثر طول؛ ورودیِ بلندتر نادیده گرفته می‌شود ──
@Composable
fun MojField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    centered: Boolean = false,
    maxLength: Int = 64
) {
    // The placeholder uses only this style's alignment. Its colour and 14sp size are set on its
    // own Text.
    val textStyle = TextStyle(
        color = MojColors.textPrimary,
        fontSize = 14.5.sp,
        fontFamily = MojColors.typeface,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start
    )
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MojColors.card)
            .border(1.dp, MojColors.stroke, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 17.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder sits in the same Box, drawn beneath the field, and shows only while
        // value is empty. It is plain text, not a hint attached to the field.
        if (value.isEmpty()) {
            Text(
                text = placeholder,
                color = MojColors.textTertiary,
                fontSize = 14.sp,
                textAlign = textStyle.textAlign,
                modifier = if (centered) Modifier.fillMaxWidth() else Modifier
            )
        }
        // Input that would exceed maxLength is dropped whole, not cut down. A paste that would
        // make the text 65 characters long with the default of 64 leaves the previous value
        // unchanged. Length counts UTF-16 units, and the field shows only what the caller passes
        // back as value.
        BasicTextField(
            value = value,
            onValueChange = { if (it.length <= maxLength) onValueChange(it) },
            textStyle = textStyle,
            singleLine = singleLine,
            cursorBrush = SolidColor(MojColors.accent),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/** کارت کاغذی با گوشه‌های گرد. */
@Composable
fun PaperCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping before background rounds the paper fill. The 18dp padding sits inside it, around
    // the content.
    Column(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(MojColors.paper)
            .padding(18.dp),
        content = content
    )
}

/** خط‌چینِ افقی. */
@Composable
fun DashedDivider(modifier: Modifier = Modifier, color: Color = Color(0x33000000)) {
    // Each dash is 7px long and repeats every 12px, leaving a 5px gap. On a 100px width, dashes
    // start at 0, 12 … 96, and the last one is cut to end at 100. The 1.6px stroke is centred on y
    // = 0, so part of it falls above the 1dp box.
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        var x = 0f
        while (x < size.width) {
            drawLine(color, Offset(x, 0f), Offset((x + 7f).coerceAtMost(size.width), 0f), strokeWidth = 1.6f)
            x += 12f
        }
    }
}

/**
 * These colours suit a Material OutlinedTextField, unlike MojField, which draws its own border.
 * Any state not listed here, such as error or disabled, keeps the Material default colours.
 */
@Composable
fun mojOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MojColors.textPrimary,
    unfocusedTextColor = MojColors.textPrimary,
    cursorColor = MojColors.accent,
    focusedBorderColor = MojColors.accent,
    unfocusedBorderColor = MojColors.stroke,
    focusedContainerColor = MojColors.card,
    unfocusedContainerColor = MojColors.card,
    focusedLabelColor = MojColors.accent,
    unfocusedLabelColor = MojColors.textSecondary,
    focusedPlaceholderColor = MojColors.textTertiary,
    unfocusedPlaceholderColor = MojColors.textTertiary
)
