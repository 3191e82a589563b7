package com.ixmevan.moj.ui

import androidx.compose.ui.unit.dp

// ═══════════════════════════════════════════════════════════════
//  محیط — MOJ Design Token System
// ═══════════════════════════════════════════════════════════════

/** مقادیر ثابت فاصله‌گذاری، شعاع، اندازه و انیمیشن */
object MojToken {
    /**
     * The scale runs in 4dp steps, doubling from Xs; Gutter at 20dp is the only page-edge margin.
     */
    object Space {
        val Xs    = 4.dp
        val Sm    = 8.dp
        val Md    = 12.dp
        val Lg    = 16.dp
        val Xl    = 24.dp
        val Xxl   = 32.dp
        val Gutter = 20.dp  // حاشیه صفحه استاندارد
    }
    object Radius {
        val Sm   = 12.dp
        val Md   = 16.dp
        val Lg   = 20.dp
        val Pill = 28.dp
    }
    object Size {
        val Touch     = 48.dp  // حداقل ابعاد لمس
        val IconSm    = 20.dp
        val IconMd    = 24.dp
        val IconLg    = 28.dp
        val ButtonHeight = 54.dp  // ارتفاع استاندارد دکمه اصلی
        val BarHeight    = 58.dp  // ارتفاع نوار
    }
    object Motion {
        /**
         * All three are plain Int milliseconds, not Dp; the unit note on Slow applies to Fast and
         * Base too.
         */
        const val Fast = 150
        const val Base = 220
        const val Slow = 320  // میلی‌ثانیه
    }
}
