/*
 * Holds the fixed Persian titles, labels, messages and button captions of the Me screen's
 * password-recovery, password-change, companion-saved and logout dialogs as stored composable
 * lambdas. Each is created once and passed as-is to a Compose slot parameter. Plain () -> Unit
 * values fit title, label and text slots, while RowScope receivers fit button content. Colours
 * come from MojColors, and no state is shared between the slots.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared text slots for the dialogs and sheets of the Me screen. */
internal object MeScreenComposables {

  /**
   * The explicit 14.5 sp size sets this title apart from changePasswordTitle, which takes its size
   * from the surrounding text style.
   */
  internal val forgotPinTitle: @Composable () -> Unit = {
    Text(
      text = "🔑 بازیابی رمز با سوال امنیتی",
      fontWeight = FontWeight.Bold,
      fontSize = 14.5.sp,
      color = MojColors.textPrimary
    )
  }

  internal val usernameLabel: @Composable () -> Unit = {
    Text(
      text = "نام کاربری",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  internal val securityAnswerLabel: @Composable () -> Unit = {
    Text(
      text = "پاسخ سوال امنیتی شما",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  /**
   * Same text as changePasswordNewPasswordLabel but a separate value, so a wording change must be
   * made in both. The four-character minimum is only stated here, not checked.
   */
  internal val forgotPinNewPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "رمز عبور جدید (حداقل ۴ نویسه)",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  internal val forgotPinCancel: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = MojColors.textSecondary
    )
  }

  internal val changePasswordTitle: @Composable () -> Unit = {
    Text(
      text = "🔑 تغییر رمز عبور",
      fontWeight = FontWeight.Bold,
      color = MojColors.textPrimary
    )
  }

  internal val currentPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "رمز عبور فعلی",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  internal val changePasswordNewPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "رمز عبور جدید (حداقل ۴ نویسه)",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  internal val repeatNewPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "تکرار رمز عبور جدید",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  internal val changePasswordCancel: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = MojColors.textSecondary
    )
  }

  /**
   * Uses MojColors.success instead of textPrimary, unlike the other dialog titles.
   */
  internal val companionSavedTitle: @Composable () -> Unit = {
    Text(
      text = "🎉 همدم ماندگار شد!",
      fontWeight = FontWeight.Bold,
      color = MojColors.success
    )
  }

  /**
   * Text is fixed to Color.White rather than a MojColors value.
   */
  internal val copyRecoveryCodeButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "📋 کپی کد نجات و تایید",
      color = Color.White
    )
  }

  internal val logoutTitle: @Composable () -> Unit = {
    Text(
      text = "خروج از حساب کاربری",
      fontWeight = FontWeight.Bold,
      color = MojColors.textPrimary
    )
  }

  internal val logoutMessage: @Composable () -> Unit = {
    Text(
      text = "آیا از خروج از این حساب مطمئن هستید؟ همدم و تمام خاطرات شما روی سرور امن است و هر زمان با نام کاربری و رمز خود می\u200cتوانید مجدداً وارد شوید.",
      color = MojColors.textSecondary,
      fontSize = 12.sp
    )
  }

  internal val logoutConfirm: @Composable RowScope.() -> Unit = {
    Text(
      text = "خروج از حساب",
      color = Color.White
    )
  }

  internal val logoutCancel: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = MojColors.textSecondary
    )
  }
}
