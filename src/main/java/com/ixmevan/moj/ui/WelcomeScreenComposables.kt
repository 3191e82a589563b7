/*
 * Reusable composable lambdas for the welcome screen: a gradient start-button body, a spark-framed
 * tagline row and several text labels. They are stored as values rather than functions, so callers
 * hand them straight to slots expecting composable lambdas. Every colour comes from MojColors and
 * every glyph is drawn through MojIcon, so theme changes there reach all of these pieces.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each property is initialised once, when the object is first used, and the same lambda instance
 * is then shared by every caller.
 */
object WelcomeScreenComposables {

    /** Gradient-filled, gradient-bordered content of the start button. */
    internal val startButtonContent: @Composable RowScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(MojColors.emberDeep, MojColors.accent, MojColors.accentDeep)
                    ),
                    RoundedCornerShape(16.dp)
                )
                .border(
                    1.5.dp,
                    Brush.linearGradient(listOf(MojColors.ember, MojColors.emberDeep)),
                    RoundedCornerShape(16.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The Box fills whatever size the button gives it, so the gradient covers the full
            // area. Background and border share the 16 dp shape so their corners line up. This Row
            // is centred inside the Box.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The two sparks are 15 dp to match the 15 sp label between them, keeping the row
                // symmetric.
                MojIcon(MojGlyph.Spark, color = MojColors.ember, size = 15.dp)
                Text(
                    text = "آغاز پیوند و آفرینش همدم",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = MojColors.textPrimary
                )
                MojIcon(MojGlyph.Spark, color = MojColors.ember, size = 15.dp)
            }
        }
    }

    /** Tagline row framed by spark glyphs. */
    internal val taglineRow: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // These 11 dp sparks are sized to sit beside the 11.5 sp tagline text.
            MojIcon(MojGlyph.Spark, color = MojColors.ember, size = 11.dp)
            Text(
                text = "نخستین جهانِ زیستمندی و همدم\u200cهای کیهانی",
                fontSize = 11.5.sp,
                letterSpacing = 0.5.sp,
                fontWeight = FontWeight.Medium,
                color = MojColors.ember
            )
            MojIcon(MojGlyph.Spark, color = MojColors.ember, size = 11.dp)
        }
    }

    /**
     * Unlike the other labels, this one has a RowScope receiver, which matches Material 3 button
     * content slots. It sets no font size, so it keeps the size supplied by its surroundings.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("انصراف", color = MojColors.textSecondary)
    }

    /**
     * This label and the security-answer label use 11.5 sp, slightly smaller than the 12 sp
     * username and password labels.
     */
    internal val newPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "رمز عبور جدید (حداقل ۴ نویسه)",
            fontSize = 11.5.sp,
            color = MojColors.textTertiary
        )
    }

    internal val securityAnswerLabel: @Composable () -> Unit = {
        Text(
            text = "پاسخ شما به سوال امنیتی",
            fontSize = 11.5.sp,
            color = MojColors.textTertiary
        )
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text(
            text = "رمز عبور",
            fontSize = 12.sp,
            color = MojColors.textTertiary
        )
    }

    internal val usernameLabelA: @Composable () -> Unit = {
        Text(
            text = "نام کاربری شما",
            fontSize = 12.sp,
            color = MojColors.textTertiary
        )
    }

    /**
     * The text and style are the same as usernameLabelA, but the two are separate values, so
     * editing one does not change the other.
     */
    internal val usernameLabelB: @Composable () -> Unit = {
        Text(
            text = "نام کاربری شما",
            fontSize = 12.sp,
            color = MojColors.textTertiary
        )
    }
}
