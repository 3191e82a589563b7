/*
 * Defines two font families from bundled font resources: a default family in normal, medium and
 * bold weights, and a normal-weight naskh family. MojColors.typeface picks one of them by its font
 * key.
 */
package com.ixmevan.moj.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import com.ixmevan.moj.R

/**
 * Both families are built once, on first access of this object, and shared by every reader.
 */
object MojFonts {
    /**
     * خانوادهٔ پیش‌فرض ویزرمتن (معمولی، متوسط، ضخیم).
     */
    val vazirmatn: FontFamily = FontFamily(
        Font(R.font.vazirmatn_regular, FontWeight.Normal),
        Font(R.font.vazirmatn_medium, FontWeight.Medium),
        Font(R.font.vazirmatn_bold, FontWeight.Bold),
    )

    /**
     * نسخ برای قلم‌های serif و cursive.
     */
    val naskh: FontFamily = FontFamily(
        Font(R.font.noto_naskh_arabic, FontWeight.Normal),
    )
}
