/*
 * Draws the scrollable intro screen: a heading, one card per entry in STEPS and a start button,
 * all over a vertical gradient. Each Step's four strings flow through the forEach loop into a card
 * layout. The only state is the remembered scroll position. The only way out of the screen is the
 * onStart callback, which the button calls.
 */
package com.ixmevan.moj.ui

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Intro screen ────────────────────────────────────────────────────────────
// Lists the first steps; pressing "شروع" calls onStart.

private val STEPS = listOf(
    Step("۱", "\uD83C\uDF0A", "سلام کن", "پدیدآورنده از قبل اینجاست. یک پیام بفرست تا بیدار شود."),
    Step("۲", "\uD83D\uDCA7", "قطره جمع کن", "هر روز ۲۴ قطره از خزانه می‌گیری؛ هر گفتگو یک قطره."),
    Step("۳", "\uD83E\uDDEC", "چهره‌اش را بساز", "اولین تصویر از او رایگان است — بعد از آن با قطره."),
    Step("۴", "\uD83D\uDCDC", "دنیایش را بساز", "دفترچه\u0654 زیست، گالری و کیسه‌ات کم‌کم پر می‌شوند."),
)

/**
 * Holds no state of its own, so the caller owns whatever starting means. onStart runs on each
 * click of the button, with no guard against repeated taps.
 */
@Composable
fun IntroScreen(
    onStart: () -> Unit,
) {
    // Brush.verticalGradient spreads its three colors evenly at 0, 0.5 and 1. Because bgSoft is
    // listed twice, the top half is solid bgSoft and only the lower half fades to bg.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(listOf(
                    MojColors.bgSoft,
                    MojColors.bgSoft,
                    MojColors.bg,
                ))
            )
    ) {
        // verticalScroll comes before the gutter padding, so the padding scrolls with the content.
        // The column can grow past a short screen, and scrolling keeps the start button reachable
        // there.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = MojToken.Space.Gutter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(modifier = Modifier.height(64.dp))

            // The heading and subheading fill the width so that TextAlign.Center centers them,
            // even though the column aligns its children to the start.
            Text(
                text = "باید چکار کنیم؟",
                modifier = Modifier.fillMaxWidth(),
                color = MojColors.textPrimary,
                fontSize = 27.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "چهار قدم تا اولین گفتگو",
                modifier = Modifier.fillMaxWidth(),
                color = MojColors.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(30.dp))

            // Cards appear in list order, not in the order of step.n. Modifier order matters here:
            // the 12dp bottom padding comes before clip and background, so it leaves a gap outside
            // the drawn card. The final 16dp padding insets the content inside it. Clip and border
            // use the same 18dp shape, so the fill and the outline corners line up.
            STEPS.forEach { step ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(MojColors.stroke.copy(alpha = 0.35f))
                        .border(1.dp, MojColors.stroke.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 44dp tile, so every card's text column starts at the same offset
                    // whatever the icon's width.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .background(MojColors.accent),
                        contentAlignment = Alignment.Center,
                    ) {
                        // step.icon is rendered as plain text at 20sp, so any string in that field
                        // works, not only a single glyph.
                        Text(text = step.icon, fontSize = 20.sp)
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The number and the title share one row, centered vertically, because
                        // they use different font sizes (11sp and 14.5sp).
                        Row(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = step.n,
                                color = MojColors.accent,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = step.title,
                                color = MojColors.textPrimary,
                                fontSize = 14.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Spacer(modifier = Modifier.height(3.dp))
                        // The explicit 18sp lineHeight sets the spacing between wrapped lines of
                        // the body text.
                        Text(
                            text = step.body,
                            color = MojColors.textSecondary,
                            fontSize = 11.5.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // clickable comes after clip, so the touch ripple stays inside the 16dp rounded
            // corners. The height comes from MojToken, not a literal. The gradient runs from
            // emberDeep on one side to accent on the other.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(MojToken.Size.ButtonHeight)
                    .clip(RoundedCornerShape(16.dp))
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(MojColors.emberDeep, MojColors.accent)
                        )
                    )
                    .clickable(onClick = onStart),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "شروع",
                    color = MojColors.accentDeep,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Bottom spacing so that, when scrolled to the end, the button does not sit flush
            // against the screen edge.
            Spacer(modifier = Modifier.height(40.dp))
        }
    }
}

/**
 * All four fields are display strings. n is shown as text and never parsed or compared, and the
 * list alone decides the order of the steps.
 */
private data class Step(
    val n: String,
    val icon: String,
    val title: String,
    val body: String,
)
