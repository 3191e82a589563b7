/*
 * Holds the wallet tab's fixed Compose labels as stored lambdas of two shapes. RowScope ones fit
 * row-typed content slots such as Material 3 button content, and receiver-less ones fit plain
 * slots such as a text field label. Colours come from MojColors, so palette changes flow through
 * that object.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared button labels and field labels used by the wallet tab. */
object WalletTabComposables {
    /**
     * This is the only label here coloured MojColors.onAccent; the others use bg or textPrimary,
     * or set no colour.
     */
    internal val topUpLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⚡ شارژ کیسه",
            color = MojColors.onAccent,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * Styled the same as claimDailyBonusLabel, with only the text differing, so a style change must be
     * made in both.
     */
    internal val claimQuestLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "دریافت جایزه",
            color = MojColors.bg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
    internal val claimDailyBonusLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "دریافت پاداش",
            color = MojColors.bg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
    /**
     * This label sets no colour and takes no RowScope receiver, as do giftAmountLabel and
     * redeemCodeLabel, so Text falls back to the content colour its slot provides.
     */
    internal val transferToLabel: @Composable () -> Unit = {
        Text(
            text = "شناسه عمومی همسفر (۸ رقمی)",
            fontSize = 11.sp
        )
    }
    /**
     * transferLabel, createGiftLabel and redeemLabel share one style, 12 sp bold textPrimary, and
     * differ only in text.
     */
    internal val transferLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "انتقال آنی قطره",
            color = MojColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    internal val giftAmountLabel: @Composable () -> Unit = {
        Text(
            text = "تعداد قطره هدیه",
            fontSize = 11.sp
        )
    }
    internal val createGiftLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ایجاد کارت هدیه",
            color = MojColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
    internal val redeemCodeLabel: @Composable () -> Unit = {
        Text(
            text = "کد هدیه یا جایزه",
            fontSize = 11.sp
        )
    }
    /**
     * This is the last of the three textPrimary button labels, so a style change here must also be
     * made in transferLabel and createGiftLabel.
     */
    internal val redeemLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "دریافت و شارژ قطره",
            color = MojColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
