package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Shared text slots for the dialogs and sheets of the Me screen. */
internal object `ComposableSingletons$MeScreenKt` {

  @get:JvmName("getLambda\$_1593562536\$app")
  internal val forgotPinTitle: @Composable () -> Unit = {
    Text(
      text = "🔑 بازیابی رمز با سوال امنیتی",
      fontWeight = FontWeight.Bold,
      fontSize = 14.5.sp,
      color = MojColors.textPrimary
    )
  }

  @get:JvmName("getLambda\$_1375105592\$app")
  internal val usernameLabel: @Composable () -> Unit = {
    Text(
      text = "نام کاربری",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  @get:JvmName("getLambda\$167882047\$app")
  internal val securityAnswerLabel: @Composable () -> Unit = {
    Text(
      text = "پاسخ سوال امنیتی شما",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  /**
   * Same text as changePasswordNewPasswordLabel. The four-character minimum is only shown to the
   * user here; nothing in this file enforces it.
   */
  @get:JvmName("getLambda\$985777408\$app")
  internal val forgotPinNewPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "رمز عبور جدید (حداقل ۴ نویسه)",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  /**
   * The RowScope receiver matches a button's content slot. The plain () -> Unit title and label
   * slots can't be swapped in here, nor this one there.
   */
  @get:JvmName("getLambda\$_1487039213\$app")
  internal val forgotPinCancel: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = MojColors.textSecondary
    )
  }

  @get:JvmName("getLambda\$1733443831\$app")
  internal val changePasswordTitle: @Composable () -> Unit = {
    Text(
      text = "🔑 تغییر رمز عبور",
      fontWeight = FontWeight.Bold,
      color = MojColors.textPrimary
    )
  }

  @get:JvmName("getLambda\$1951900775\$app")
  internal val currentPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "رمز عبور فعلی",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  @get:JvmName("getLambda\$_800078882\$app")
  internal val changePasswordNewPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "رمز عبور جدید (حداقل ۴ نویسه)",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  @get:JvmName("getLambda\$17816479\$app")
  internal val repeatNewPasswordLabel: @Composable () -> Unit = {
    Text(
      text = "تکرار رمز عبور جدید",
      color = MojColors.textTertiary,
      fontSize = 12.sp
    )
  }

  @get:JvmName("getLambda\$1839967154\$app")
  internal val changePasswordCancel: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = MojColors.textSecondary
    )
  }

  @get:JvmName("getLambda\$1072421136\$app")
  internal val companionSavedTitle: @Composable () -> Unit = {
    Text(
      text = "🎉 همدم ماندگار شد!",
      fontWeight = FontWeight.Bold,
      color = MojColors.success
    )
  }

  /**
   * Uses Color.White rather than a MojColors tone, so its contrast depends on the button's fill.
   */
  @get:JvmName("getLambda\$1664362916\$app")
  internal val copyRecoveryCodeButton: @Composable RowScope.() -> Unit = {
    Text(
      text = "📋 کپی کد نجات و تایید",
      color = Color.White
    )
  }

  @get:JvmName("getLambda\$_2138399885\$app")
  internal val logoutTitle: @Composable () -> Unit = {
    Text(
      text = "خروج از حساب کاربری",
      fontWeight = FontWeight.Bold,
      color = MojColors.textPrimary
    )
  }

  @get:JvmName("getLambda\$117103924\$app")
  internal val logoutMessage: @Composable () -> Unit = {
    Text(
      text = "آیا از خروج از این حساب مطمئن هستید؟ همدم و تمام خاطرات شما روی سرور امن است و هر زمان با نام کاربری و رمز خود می\u200cتوانید مجدداً وارد شوید.",
      color = MojColors.textSecondary,
      fontSize = 12.sp
    )
  }

  @get:JvmName("getLambda\$_1903410081\$app")
  internal val logoutConfirm: @Composable RowScope.() -> Unit = {
    Text(
      text = "خروج از حساب",
      color = Color.White
    )
  }

  @get:JvmName("getLambda\$_2031876562\$app")
  internal val logoutCancel: @Composable RowScope.() -> Unit = {
    Text(
      text = "انصراف",
      color = MojColors.textSecondary
    )
  }
}
