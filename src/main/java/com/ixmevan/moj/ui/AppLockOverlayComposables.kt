/*
 * Private composable lambdas render the fixed text of a four-digit PIN setup prompt: a bold title,
 * two small field labels and two button labels. The button labels take a RowScope receiver, so
 * they fit a button's row content slot. The field labels take no receiver.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// قطعات بازاستفاده‌شونده‌ی AppLockOverlay (ترکیب‌پذیر).
private val setPinTitle: @Composable () -> Unit = {
    Text("تعیین پین ۴ رقمی قفل خلوتگاه", color = MojColors.textPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp)
}
/**
 * No color is passed, so the text takes the surrounding default color at 11sp.
 */
private val pinLabel: @Composable () -> Unit = { Text("پین ۴ رقمی", fontSize = 11.sp) }
private val repeatPinLabel: @Composable () -> Unit = { Text("تکرار پین ۴ رقمی", fontSize = 11.sp) }
/**
 * Uses a hard-coded, fully opaque dark color instead of a MojColors entry, and is bold.
 */
private val saveAndActivateLabel: @Composable RowScope.() -> Unit = {
    Text("ذخیره و فعال‌سازی", color = Color(0xFF161410), fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
/**
 * The secondary color and regular weight make cancel look lighter than the save action.
 */
private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("انصراف", color = MojColors.textSecondary, fontSize = 12.sp)
}
