/*
 * Defines a fixed text scale where each named role is a TextStyle built by one helper from a font
 * size and a line height, both in sp, plus a weight.
 */
package com.ixmevan.moj.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ═══════════════════════════════════════════════════════════════
//  تایپوگرافی — مقیاس سلسله‌مراتبی فارسی‌محور
// ═══════════════════════════════════════════════════════════════

object MojType {
    /**
     * Line heights run 1.5 to 1.6 times the font size, as with 44sp over 28sp here.
     */
    val Display  = role(28, 44, FontWeight.Bold)
    val Title    = role(20, 32, FontWeight.Bold)
    val Body     = role(15, 24, FontWeight.Normal)
    val Label    = role(13, 20, FontWeight.Medium)
    val Caption  = role(12, 18, FontWeight.Normal)

    /**
     * Every role shares the vazirmatn family and zero letter spacing.
     */
    private fun role(size: Int, line: Int, weight: FontWeight) = TextStyle(
        fontFamily    = MojFonts.vazirmatn,
        fontSize      = size.sp,
        fontWeight    = weight,
        lineHeight    = line.sp,
        letterSpacing = 0.sp
    )
}
